/*
 * Final page of the tablet setup wizard. It binds to the AutoDiscovery service, registers two
 * broadcast receivers and calls JingleWrapper login, then shows a fading progress indicator while
 * it waits. Each presence broadcast recounts the saved VNC, RDP and View connections. Once that
 * total is above zero, the progress views fade out and the animation listener shows the success
 * screen, whose button closes the wizard with result 1. A connection broadcast with a stop code
 * other than logged in or logged out stores two message ids and shows a dialog whose OK closes
 * with result 2, while Back closes with result 0.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.services.AutoDiscovery;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

public class TabletIntroFourActivity extends Activity {
    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog on first use and
     * onPrepareDialog refreshes it before each showing.
     */
    private static final int DOWNLOADASSISTANCE = 1;
    private final int STATIC_MESSAGE_DIALOG = 2;
    /**
     * String resource ids copied from the latest connection broadcast and read by onPrepareDialog.
     * They stay 0 until such a broadcast arrives.
     */
    private int messageResource = 0;
    private int messageTitleResource = 0;

    /**
     * Monitor held while presenceReceiver counts connections and starts the fade, so only one
     * count-and-play runs at a time.
     */
    private volatile Object lock = new Object();
    /**
     * Both callbacks do nothing. The connection object is kept so unbindService can release the
     * binding.
     */
    private ServiceConnection onService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogWrapper.v("presence received");
            synchronized (lock) {
                try {

                    // The total is the VNC, RDP and View entries added together; for example 0 + 2
                    // + 0 = 2 shows the success screen. Any DAO failure is logged and leaves the
                    // screen unchanged.
                    int size = VncDaoFactory.getDefaultDao(getApplicationContext())
                            .getAll()
                            .size();
                    size += RdpDaoFactory.getDefaultDao(getApplicationContext())
                            .getAll()
                            .size();
                    size += ViewDaoFactory.getDefaultDao(getApplicationContext())
                            .getAll()
                            .size();

                    // Every broadcast with a nonzero total calls playSetupComplete again, which
                    // restarts the fade-out.
                    if (size > 0) {
                        playSetupComplete();
                    }
                } catch (Exception e) {
                    LogWrapper.e(getClass().getName() + ":" + e.getMessage());
                }
            }
        }
    };
    private Handler handler;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ids are stored before the stop-code check, so onPrepareDialog reads the values
            // from this broadcast.
            messageResource = intent.getIntExtra(Aux.JINGLE_MESSAGE, 0);
            messageTitleResource = intent.getIntExtra(Aux.JINGLE_MESSAGE_TITLE, 0);

            // The code is read from the extras Bundle, so the broadcast must carry extras.
            int jingleStopCode = intent.getExtras().getInt(Aux.JINGLE_STOP_CODE);

            // Only a stop that is neither a login nor a logout shows the message dialog; those two
            // codes are ignored.
            if (jingleStopCode != JingleWrapper.STOP_LOGGED_IN && jingleStopCode != JingleWrapper.STOP_LOGGED_OUT) {
                showDialog(STATIC_MESSAGE_DIALOG);
            }
        }
    };

    /**
     * Attached to skip_install_btn, whose label becomes Next on the success screen.
     */
    View.OnClickListener proceedToConnectionList = new View.OnClickListener() {
        public void onClick(View v) {
            goToConnectionList();
        }
    };

    View.OnClickListener showDownloadAssistance = new View.OnClickListener() {
        public void onClick(View v) {
            showDialog(DOWNLOADASSISTANCE);
        }
    };

    /**
     * Listener for the 250 ms fade-out started by playSetupComplete. When the fade ends it hides
     * the download URL and progress text, then shows the completion icon, the success title and
     * the Next button.
     */
    Animation.AnimationListener transitionToCongratsScreen = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            ((TextView) findViewById(R.id.wizard_instructions_download_url))
                    .setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.autodiscovery_progress_text)).setVisibility(View.INVISIBLE);
            ((ImageView) findViewById(R.id.wizard_icon_complete)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.wizard_instructions_title))
                    .setText(R.string.tablet_setup_success);
            ((TextView) findViewById(R.id.wizard_instructions_title)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.skip_install_btn)).setText(R.string.next);
            ((Button) findViewById(R.id.skip_install_btn)).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // The wheel is not one of the faded views, so it is hidden as soon as the fade starts.
        @Override
        public void onAnimationStart(Animation animation) {
            ((ProgressBar) findViewById(R.id.autodiscovery_progress_wheel)).setVisibility(View.INVISIBLE);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.tablet_introfour);

        // With flags 0 the bind does not create the AutoDiscovery service; it only connects if
        // that service is already running.
        bindService(new Intent(this, AutoDiscovery.class), onService, 0);

        // Both receivers are registered only here and removed in onDestroy, so they stay through a
        // pause and resume.
        registerReceiver(receiver, new IntentFilter("com.welletro.pocketcloudfull.services.jingleservice.connection"));
        registerReceiver(presenceReceiver, new IntentFilter("com.welletro.pocketcloudfull.services.jingleservice.presence"));

        // Created in onCreate, so this handler posts to the main thread. It is handed to
        // JingleWrapper along with the application context.
        handler = new Handler();
        JingleWrapper.getInstance()
                .login(
                        null,
                        null,
                        this.getApplicationContext(),
                        handler,
                        null,
                        null);

        /* start fade in animation */
        AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
        // One animation object drives both the progress text and the wheel, so they fade in
        // together over 500 ms. startNow sets its start time to the current moment.
        fadein.setDuration(500);
        fadein.setRepeatCount(0);

        ((Button) findViewById(R.id.skip_install_btn)).setOnClickListener(proceedToConnectionList);

        ((TextView) findViewById(R.id.autodiscovery_progress_text)).setAnimation(fadein);
        ((ProgressBar) findViewById(R.id.autodiscovery_progress_wheel)).setAnimation(fadein);
        fadein.startNow();
    }

    @Override
    public void onDestroy() {
        // Releases the receivers and the binding that onCreate set up, before the framework
        // teardown.
        unregisterServices();
        super.onDestroy();
    }

    /**
     * This can run twice: first from the Back key, then from onDestroy after finish.
     * unregisterReceiver throws on a receiver that is already removed, and the catch keeps that
     * from crashing. A throw on an earlier line skips the later unregister calls.
     */
    private void unregisterServices() {
        try {
            unregisterReceiver(receiver);
            unregisterReceiver(presenceReceiver);
            unbindService(onService);
        } catch (RuntimeException e) {
            LogWrapper.w("Service not yet registered.");
        }
    }

    /**
     * Result 1 makes each earlier wizard page pass 1 on and finish, which closes the whole chain.
     */
    private synchronized void goToConnectionList() {
        setResult(1);
        finish();
    }

    /* reacting to keyboard/trackball events */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back releases the receivers and binding first, logs out any Jingle session, then returns
        // 0, which the previous page treats as stay open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            unregisterServices();
            if (JingleWrapper.getInstance().isLoggedIn()) {
                JingleWrapper.getInstance().logoutJingle(null, null, null);
            }

            setResult(0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so the cached dialog gets the title and message of the latest
        // broadcast. messageResource must be a valid string id for getText.
        switch (id) {
            case STATIC_MESSAGE_DIALOG:
                ((AlertDialog) dialog).setTitle(messageTitleResource);
                ((AlertDialog) dialog).setMessage(getResources().getText(messageResource));
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case STATIC_MESSAGE_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The empty message and the app-name title are placeholders that onPrepareDialog
                // replaces. The dialog is not cancelable, so OK is the only way out.
                builder.setMessage("")
                        .setTitle(R.string.app_name)
                        .setIcon(R.drawable.icon)
                        .setCancelable(false);

                builder.setPositiveButton(
                        getResources().getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Result 2 makes TabletIntroThreeActivity clear its password field
                                // and stay open.
                                setResult(2);
                                finish();
                            }
                        });
                dialog = builder.create();
                break;

            // A plain dialog with no title that shows the downloadassistance layout.
            case DOWNLOADASSISTANCE:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.downloadassistance);
                break;

        }
        return dialog;
    }

    /**
     * Clears the running fade-in first, so the new fade-out replaces it on the progress text.
     */
    private void playSetupComplete() {

        /* end animation */
        ((TextView) findViewById(R.id.autodiscovery_progress_text)).clearAnimation();
        ((ProgressBar) findViewById(R.id.autodiscovery_progress_wheel)).clearAnimation();

        /* start fade out animation */
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // One 250 ms fade is shared by the progress text, the download URL, the button and the
        // dude_id image. Its listener builds the success screen when the fade ends.
        fadeOut.setDuration(250);
        fadeOut.setRepeatCount(0);
        fadeOut.setAnimationListener(transitionToCongratsScreen);

        ((TextView) findViewById(R.id.autodiscovery_progress_text)).setAnimation(fadeOut);
        ((TextView) findViewById(R.id.wizard_instructions_download_url)).setAnimation(fadeOut);
        ((Button) findViewById(R.id.skip_install_btn)).setAnimation(fadeOut);
        ((ImageView) findViewById(R.id.dude_id)).setAnimation(fadeOut);

        fadeOut.startNow();

    }
}
