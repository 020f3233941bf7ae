/*
 * Entry screen that prepares shared state once and then chooses the first screen. It records the
 * device type and the external storage state in Aux, opens the databases, uploads stats if
 * enabled, and starts the Jingle sign-in in the background. It then opens the new-features page,
 * the intro wizard or the connection list, always with request code 1. onActivityResult either
 * opens the connection list or closes the app, so this activity stays underneath every top-level
 * screen.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.jingle.SafeLoginTask;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.stats.StatsFacade;
import com.welletro.pocketcloudfull.stats.StatsFormatterFactory;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

/**
 * The launcher. It sets up the shared state, signs in with the stored account, and shows the
 * new-features page, the intro wizard or the connection list.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        // Masks the configuration down to its screen-size bits; large and extra-large screens
        // count as tablets (0), and small and normal screens as phones (1).
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Aux.ANDROID_DEVICE_TYPE = size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 0 : 1;
        String storage = Environment.getExternalStorageState();
        // Mounted means readable and writable; mounted read-only counts only as available.
        Aux.EXTERNALSTORAGEWRITABLE = Environment.MEDIA_MOUNTED.equals(storage);
        Aux.EXTERNALSTORAGEAVAILABE = Aux.EXTERNALSTORAGEWRITABLE || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage);

        // The returned instance is not kept; the call only makes sure the shared database manager
        // is created with the application context before any DAO is used.
        DatabaseManager.getInstance(context);
        // Counting opens every store, so their schema upgrades (and the base-DB upgrade the RDP
        // store runs) happen now, before the screens store anything.
        int totalConnections = countConnections();
        // Stats are initialised on every start, but uploads happen only when the stored
        // STATS_ENABLED flag is true; the default is false.
        StatsFacade.init(context);
        if (CommonDb.getKeyValueBool(context, CommonDb.STATS_ENABLED, false)) {
            StatsFacade.retrieveAndUpload(StatsFormatterFactory.getDefaultFormatter());
        }
        // The context must be set before SafeLoginTask runs, because that task signs in through
        // the same singleton.
        JingleWrapper.getInstance().setContext(context);
        new SafeLoginTask(this).execute();

        // SHOW_FEATURES defaults to 0, so a first start, before the flag is ever stored as 1,
        // shows the new-features page first.
        if (CommonDb.getKeyValueInt(context, CommonDb.SHOW_FEATURES, 0) != 1) {
            Intent features = new Intent("com.welletro.pocketcloudfull.CancelableWebViewActivity");
            features.putExtra("com.welletro.pocketcloudfull.url", "file:///android_asset/new_features.html");
            startActivityForResult(features, 1);
        } else {
            boolean tablet = Aux.ANDROID_DEVICE_TYPE == 0;
            // With no stored connections a phone opens IntroOneActivity; with, for example, two
            // connections a tablet opens TabletConnectionActivity.
            String screen = totalConnections == 0 ? (tablet ? "TabletIntroOneActivity" : "IntroOneActivity")
                    : (tablet ? "TabletConnectionActivity" : "ConnectionListActivity");
            startActivityForResult(new Intent("com.welletro.pocketcloudfull." + screen), 1);
        }
    }

    /**
     * Adds up the VNC, RDP and View stores in that order. If one of them throws, the counts added
     * before it are kept and the rest are skipped, so the result can be too low but is never
     * negative.
     */
    private int countConnections() {
        int totalConnections = 0;
        try {
            totalConnections += VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
            totalConnections += RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
            totalConnections += ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
        } catch (Exception ex) {
            LogWrapper.e("Error reading database count");
        }
        return totalConnections;
    }

    /** 1: the wizard ended, so the connection list opens; anything else closes the app. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, including cancelling with back, finishes this activity and so
        // ends the task's main path.
        if (resultCode == 1) {
            startActivityForResult(new Intent(Aux.ANDROID_DEVICE_TYPE == 0 ? "com.welletro.pocketcloudfull.TabletConnectionActivity"
                    : "com.welletro.pocketcloudfull.ConnectionListActivity"), 1);
        } else {
            finish();
        }
    }
}
