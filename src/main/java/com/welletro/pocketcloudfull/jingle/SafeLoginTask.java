/*
 * Re-logs into Jingle off the UI thread. The constructor checks for a stored username. If one is
 * found, doInBackground asks JingleWrapper to log out and polls until it reports logged out, then
 * starts a login and polls until it reports logged in. Each wait polls every 500 ms and gives up
 * after 10 s or on cancellation. Every computer is marked offline before the work starts, and
 * progress and final status go only to the log.
 */
package com.welletro.pocketcloudfull.jingle;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.DataBaseHelper;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.helper.StringUtils;

/**
 * This task is meant to safely log into Jingle. It first waits until any
 * existing Jingle session is logged out and then waits for a fresh login.
 * 
 * It is important to recognize this task may out live the caller.
 * 
 * <pre>
 * Usage example:
 * 
 *     SafeLoginTask safeLogin = new SafeLoginTask(this);
 *     safeLogin.execute();
 * </pre>
 * 
 */
public class SafeLoginTask extends AsyncTask<Void, String, Void> {

    // Variables

    private final Context mContext;
    /**
     * Set only in the constructor, when no username is stored; doInBackground then skips both
     * waits.
     */
    protected boolean noJingleAccount = false;

    // Constructor

    /**
     * Basic constructor.
     * 
     * @param context
     */
    public SafeLoginTask(Context context) {
        mContext = context;
        // Read on the calling thread at construction, so a username saved after the task is built
        // is not seen by this run.
        String uname = CommonDb.getKeyValueString(mContext,
                "Google Username");
        if (StringUtils.isNotEmptyOrNull(uname)) {
            LogWrapper
                    .v("SafeLogin found user credentials in the database. Ok to login to Jingle.");
        } else {
            LogWrapper
                    .w("SafeLogin did NOT find user credentials in the database.");
            noJingleAccount = true;
        }
    }

    // Overrides

    @Override
    protected void onPreExecute() {
        LogWrapper.i("Log-in requested. Executing SafeLoginTask.");
        // Runs on the UI thread before doInBackground, so computers are shown offline even when no
        // account exists and no login follows.
        DataBaseHelper.setOfflineAllComputers(mContext);
        if (noJingleAccount) {
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (noJingleAccount) {
            LogWrapper.w("No jingle account registered, unable to login.");
        } else {
            // The login attempt follows even if the logout wait timed out, since neither boolean
            // result is checked here.
            waitUntilLoggedOut();
            waitUntilLoggedIn();
        }
        return null;
    }

    private boolean waitUntilLoggedIn() {
        boolean expiredWaitingLogin = false;

        LogWrapper.i("Attempting to log into Jingle account.");
        // Login is started once; the loop below only polls for its outcome and does not call login
        // again.
        JingleWrapper.getInstance().login(null, null, mContext, null, null,
                null);
        long startTime = SystemClock.elapsedRealtime();
        while (!isCancelled() && !JingleWrapper.getInstance().isLoggedIn()) {
            // Measured on elapsed realtime, so wall-clock changes don't shift the 10000 ms limit;
            // with 500 ms sleeps that is about 20 polls before giving up.
            if (SystemClock.elapsedRealtime() - startTime > 10000L) {
                // We have passed our timeout and need to exit
                expiredWaitingLogin = true;
                break; // break out of loop
            }
            SystemClock.sleep(500L);
        }

        if (expiredWaitingLogin) {
            LogWrapper
                    .e("SafeLoginTask expired waiting for jingle login. Jingle status: "
                            + JingleWrapper.getInstance().getStatusString());
            return false;
        } else {
            publishProgress("Successfully logged in to jingle account.");
            return true;
        }
    }

    private boolean waitUntilLoggedOut() {
        boolean expiredWaitingLogout = false;
        // Logout is requested only when a session is active or starting; if Jingle is already
        // logged out, the loop below exits on its first check.
        if (JingleWrapper.getInstance().isLoggedInOrIsLoggingIn()) {
            JingleWrapper.getInstance().logoutJingle(null, null, null);
        }

        long startTime = SystemClock.elapsedRealtime();
        while (!isCancelled() && !JingleWrapper.getInstance().isLoggedOut()) {
            if (SystemClock.elapsedRealtime() - startTime > 10000L) {
                // We have passed our timeout and need to exit
                expiredWaitingLogout = true;
                break; // break out of loop
            }
            SystemClock.sleep(500L);
        }

        if (expiredWaitingLogout) {
            LogWrapper
                    .e("SafeLoginTask expired waiting for jingle to logout. Jingle status: "
                            + JingleWrapper.getInstance().getStatusString());
            return false;
        } else {
            publishProgress("Jingle account is logged out completely. Attempting to login now.");
            return true;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first string is logged; every publishProgress call in this task passes exactly
        // one.
        LogWrapper.i(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (noJingleAccount) {
            LogWrapper
                    .i("Safe Login exited. No account information was provided.");
        }
        LogWrapper
                .i("SafeLoginTask has completed. Jingle status is : "
                        + JingleWrapper.getInstance().getStatusString());
    }

    @Override
    protected void onCancelled(Void result) {
        // Called instead of onPostExecute after cancellation; the wait loops stop at their next
        // isCancelled check, so the logged status may not be the one being awaited.
        LogWrapper
                .w("SafeLoginTask was interrupted! Jingle status is: "
                        + JingleWrapper.getInstance().getStatusString());
        LogWrapper.w("SafeLoginTask exiting.");
    }

}
