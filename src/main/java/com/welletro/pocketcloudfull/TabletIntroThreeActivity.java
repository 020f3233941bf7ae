/*
 * Sign-in page of the tablet setup wizard. It takes a Gmail username and password, stores both
 * encrypted through CommonDb and opens TabletIntroFourActivity for a result. A username that fails
 * the domain check gets a toast, and blank fields or a failed encrypt or save get the
 * bad-credentials dialog. A returned 1 is passed on before closing, and a returned 2 clears the
 * password so the user can retry. Back logs out of Jingle if signed in and closes with 0.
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
import android.widget.Toast;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.secure.Crypto;

public class TabletIntroThreeActivity extends Activity {    
    /**
     * Dialog id for showDialog; onCreateDialog builds it once.
     */
    static final int STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG = 1;

    private EditText username;
    private EditText password;

    private Button next;

    View.OnClickListener goToIntroPageFour = new View.OnClickListener() {
        public void onClick(View v) {
            if(username.getText() != null && 
                    !username.getText().toString().contains("@gmail.com")){
                showToast(R.string.missing_domain_jingle);
            }else{
                if(   username.getText() != null && !username.getText().toString().trim().equals("") &&
                        password.getText() != null && !password.getText().toString().trim().equals("") ){
                    // Both values are saved before TabletIntroFourActivity starts. If either
                    // encrypt or save throws, the error is logged and control falls through to the
                    // dialog, possibly after only the username was stored.
                    try {
                        // save username and password if we can encrypt them
                        CommonDb.setKeyValueString(getApplicationContext(), "Google Username", Crypto.encrypt(username.getText().toString()));
                        CommonDb.setKeyValueString(getApplicationContext(), "Google Password",Crypto.encrypt(password.getText().toString()));
                        startActivityForResult(new Intent("com.welletro.pocketcloudfull.TabletIntroFourActivity"), 1);
                        // Returns here, so the dialog below is reached only on blank input or a
                        // failed save.
                        return;
                    } catch (Exception e) {
                        LogWrapper.e(getClass().getName() + ":" + e.getMessage());
                    }                
                }
                showDialog(STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG);
            }
        }
    };
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display a full-screen window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.tablet_introthree);

        username = (EditText) findViewById(R.id.intro_google_username_box_id);
        password = (EditText) findViewById(R.id.intro_google_password_box_id);

        next = (Button) findViewById(R.id.next_id);

        next.setOnClickListener(goToIntroPageFour);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrapper.v(getClass().getName() + " requestCode: " + requestCode + " resultCode: " + resultCode);
        
        switch (resultCode) {
            case 0:
                break;
                
            case 1:
                setResult(1);
                finish();
                break;
            
            // returned after a sign-in error message
            case 2:
                // The username is kept and only the password is wiped, ready for a retry.
                password.setText("");
                break;
                
            default:
                LogWrapper.w("Unexpected result code received : "+resultCode);
                break;
        }
    }

    /* reacting to keyboard/trackball events */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A login may have begun on the next page, so Back logs out before closing.
            if (JingleWrapper.getInstance().isLoggedIn()) {
                JingleWrapper.getInstance().logoutJingle(null, null, null);
            }
            setResult(0);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy(){
        LogWrapper.e("Destroying intro activity 3");
        super.onDestroy();
    }

    private void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // OK only dismisses the dialog, leaving the user on this page to correct the input.
            builder.setMessage(R.string.bad_password_or_username).setCancelable(false);
            builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    
                }
            });
            dialog = builder.create();
            break;
        }

        return dialog;
    }

}
