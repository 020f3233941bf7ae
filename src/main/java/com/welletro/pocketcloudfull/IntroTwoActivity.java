/*
 * Second intro screen, where the user enters a username and password. Next requires both fields to
 * be non-blank, stores them through Crypto.encrypt in CommonDb and opens the third screen for a
 * result. Blank fields or a storage exception show the bad credentials dialog instead. Manual
 * setup closes with result 1 and Back closes with 0. A returned 1 unwinds the chain, 2 clears the
 * password for a retry, and 0 leaves the screen as it is.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.secure.Crypto;

public class IntroTwoActivity extends Activity {
    private Button next;
    private Button why_google;
    private Button manual_setup;
    private EditText username;
    private EditText password;
    
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    static final int WHY_WE_USE_GOOGLE = 2;
    static final int STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG = 1;

    View.OnClickListener goToIntroPageThree = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The trimmed text is only checked for blankness; the untrimmed text is what gets
            // stored, so a password typed with surrounding spaces is saved with them.
            if(username.getText() != null && !username.getText().toString().trim().equals("")
                    && password.getText() != null && !password.getText().toString().trim().equals("")) {
            	try {
            		// Both values pass through Crypto.encrypt and are written under fixed keys. If
            		// either call throws, control falls through to the error dialog below.
            		CommonDb.setKeyValueString(getApplicationContext(), "Google Username", Crypto.encrypt(username.getText().toString()));
            		CommonDb.setKeyValueString(getApplicationContext(), "Google Password", Crypto.encrypt(password.getText().toString()));
            	
            		startActivityForResult(new Intent("com.welletro.pocketcloudfull.IntroThreeActivity"), 1);
            		// Returning skips the error dialog, which is reached only on blank input or an
            		// exception.
            		return;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            showDialog(STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG);
        }
    };

    View.OnClickListener whyGoogle = new View.OnClickListener() {
        public void onClick(View v) {
            showDialog(WHY_WE_USE_GOOGLE);
        }
    };

    View.OnClickListener manualSetup = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(1);
            finish();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  , 
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        setContentView(R.layout.introtwo);
        
        next = (Button) findViewById(R.id.next_id);
        next.setOnClickListener(goToIntroPageThree);
        why_google = (Button) findViewById(R.id.why_we_use_google_button_id);
        why_google.setOnClickListener(whyGoogle);
        manual_setup = (Button) findViewById(R.id.manual_setup_button_id);
        manual_setup.setOnClickListener(manualSetup);
        username = (EditText) findViewById(R.id.intro_google_username_box_id);
        password = (EditText) findViewById(R.id.intro_google_password_box_id);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As on the first screen, Back is not consumed, so super also sees the key after finish.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch (resultCode) {
        case 0:
            // A 0 arrives when the third screen was left with Back, after it logged out; the user
            // stays here.
            break;
        case 1:
            setResult(1);
			finish();
            break;
        case 2:
            // Only the password is cleared; the username stays in place for the retry.
            password.setText("");
            break;
        default:
            LogWrapper.w("Unexpected result code received : " + resultCode);
        }
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
        case WHY_WE_USE_GOOGLE:
            d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.whyweusegoogle);
            break;
        case STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG:
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.bad_password_or_username);
            // The dialog is not cancelable, so it closes only through OK, which just dismisses it
            // and leaves the entered text as it was.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getResources().getText(R.string.ok), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
            });
            d = dialogBuilder.create();
            break;
        default:
            d = null;
        }
        return d;
	}
}
