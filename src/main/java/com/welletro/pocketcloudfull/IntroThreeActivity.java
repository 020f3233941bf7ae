/*
 * Third intro screen. It starts a Jingle login, binds to AutoDiscovery and listens for two
 * broadcasts. On the connection broadcast, any stop code other than logged in or logged out shows
 * a failure dialog, and its OK ends the screen with result 2. On the presence broadcast, a
 * background thread counts the saved VNC, RDP and View connections; once it finds any, it opens
 * the final screen. Back, and a 0 from the final screen, log out and stop AutoDiscovery.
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
import android.widget.Button;

import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.services.AutoDiscovery;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

public class IntroThreeActivity extends Activity {	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DOWNLOADASSISTANCE = 1;
    private final int STATIC_MESSAGE_DIALOG  = 2;
    private Handler handler;
    private Button skipInstall = null;
    private Button showDownloadAssistanceButton = null;
    /**
     * The connection receiver sets these just before showDialog, so that onPrepareDialog can fill
     * in the failure dialog.
     */
    private int messageResource = 0;
    private int messageTitleResource = 0;
    /**
     * Guarded by lock. Once it is true, no later presence broadcast opens the final screen, so
     * that screen starts at most once per instance.
     */
    private boolean goingFinish = false;
    private Object lock = new Object();
    
    /**
     * Nothing is done on connect or disconnect; the binding only ties this activity to
     * AutoDiscovery while it lives.
     */
    private ServiceConnection onService = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
        }
    };
	
	/**
	 * Posted through handler, so the activity is started on the main thread rather than on the
	 * worker thread.
	 */
	Runnable goToCompleteSetup = new Runnable() {
		@Override
		public void run() {
			startActivityForResult(new Intent("com.welletro.pocketcloudfull.IntroFourActivity"), 1);
		}
	};
    
    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The DAO queries run off the main thread. Each broadcast spawns its own thread, and
            // lock serialises them.
            new Thread() {
                @Override
                public void run() {
                    synchronized(lock) {
                        if(!goingFinish) {
                            try {
                                int allCount = 0;
                                allCount+= VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                                allCount+= RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                                allCount+= ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                                // Example: 0 VNC, 2 RDP and 0 View entries give an allCount of 2,
                                // which is above zero, so setup counts as complete.
                                if(allCount > 0) {
                                    goingFinish = true;
                                    handler.post(goToCompleteSetup);
                                }
                            } catch (Exception e) {
                                // On failure goingFinish stays false, so the next presence
                                // broadcast runs the count again.
                                LogWrapper.e(getClass().getName() + ":" + e.getMessage());
                            }
                        }
                    }
                }
            }.start();
        }
    };
	
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int receivedCode = intent.getExtras().getInt(Aux.JINGLE_STOP_CODE);
            // Logged in and logged out are the only non-error codes; every other code counts as a
            // failed login.
            if (receivedCode != JingleWrapper.STOP_LOGGED_IN && receivedCode != JingleWrapper.STOP_LOGGED_OUT) {
            	// show a dialog telling the user that the login failed
            	messageResource = R.string.jingle_login_failed;
            	messageTitleResource = R.string.jingle_login_failed_t;
    
            	// The fields must be set first: onCreateDialog builds the dialog once, and
            	// onPrepareDialog copies these resources in on each show.
            	showDialog(STATIC_MESSAGE_DIALOG);
            }
        }
    };

	View.OnClickListener skipToConnectionList = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(1);
			finish();				
		}
	};
	
	View.OnClickListener showDownloadAssistance = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DOWNLOADASSISTANCE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  , 
		                               WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.introthree);
		goingFinish = false;
		showDownloadAssistanceButton = (Button)findViewById(R.id.download_assistance_button_id);
		showDownloadAssistanceButton.setOnClickListener(showDownloadAssistance);
		skipInstall = (Button)findViewById(R.id.skip_install_btn);
		skipInstall.setOnClickListener(skipToConnectionList);
		
		handler = new Handler();
		
		// Flags 0 means no auto-create, so this binds to AutoDiscovery without creating it.
		bindService(new Intent(this, AutoDiscovery.class), onService, 0);
		// Both receivers are registered before login starts, and both are released in onDestroy.
		registerReceiver(receiver, new IntentFilter("com.welletro.pocketcloudfull.services.jingleservice.connection"));
		registerReceiver(presenceReceiver, new IntentFilter("com.welletro.pocketcloudfull.services.jingleservice.presence"));
		JingleWrapper.getInstance().login(null, null, getApplicationContext(), null, null, null);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case 0:
            // A 0 from the final screen means the user backed out there, so the session is torn
            // down here before 0 is passed up.
            JingleWrapper.getInstance().logoutJingle(null, null, null);
            stopService(new Intent("com.welletro.pocketcloudfull.services.AutoDiscovery").setPackage(getPackageName()));
            setResult(0);
            finish();
            break;
        case 1:
            setResult(1);
            finish();
            break;
        default:
            LogWrapper.w("Unexpected result code received : " + resultCode);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			JingleWrapper.getInstance().logoutJingle(null, null, null);
			stopService(new Intent("com.welletro.pocketcloudfull.services.AutoDiscovery").setPackage(getPackageName()));
			setResult(0);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: each receiver and the binding made there is released here.
        unregisterReceiver(receiver);
        unregisterReceiver(presenceReceiver);
        unbindService(onService);
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        // The title and message can change between failures, so they are applied on every show
        // rather than when the dialog is built.
        case STATIC_MESSAGE_DIALOG:
            ((AlertDialog) dialog).setTitle(messageTitleResource);
            ((AlertDialog) dialog).setMessage(getResources().getText(messageResource));
            break;
        default:
            break;
        }
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
        case STATIC_MESSAGE_DIALOG:
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // The empty message and the app-name title are placeholders that onPrepareDialog
            // replaces.
            dialogBuilder.setMessage("").setTitle(R.string.app_name).setIcon(R.drawable.icon).setCancelable(false);
            dialogBuilder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Result 2 tells the second screen that the login failed, so it clears the
                    // password field.
                    setResult(2);
                    finish();
                }
            });
            d = dialogBuilder.create();
            break;
        case DOWNLOADASSISTANCE:
            d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.downloadassistance);
            break;
        default:
            d = null;
        }
        return d;
    }
}
