/*
 * Second page of the tablet setup wizard. Automatic setup opens TabletIntroThreeActivity for a
 * result, and manual setup closes this page with result 1. A returned 1 is passed on and this page
 * closes, a returned 0 keeps it open, and Back closes with 0.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.pocketcloudfull.helper.LogWrapper;

public class TabletIntroTwoActivity extends Activity {

    private Button auto_setup;
    private Button manually_setup;

    private TextView user_for_vnc_rdp_vmwareview_text;

    /**
     * Result 1 closes this page and, through the result handler in TabletIntroOneActivity, that
     * page too.
     */
    View.OnClickListener skipToConnectionList = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(1);
            finish();
        }
    };

    View.OnClickListener goToIntroPageThree = new View.OnClickListener() {
        public void onClick(View v) {
            // Opened by action string with request code 1. onActivityResult handles the result by
            // resultCode alone.
            startActivityForResult(new Intent(
                    "com.welletro.pocketcloudfull.TabletIntroThreeActivity"), 1);
        }
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display a full-screen window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.tablet_introtwo);

        user_for_vnc_rdp_vmwareview_text = 
            (TextView) findViewById(R.id.user_for_vnc_rdp_vmwareview);

        auto_setup = (Button) findViewById(R.id.autodisc_setup_btn);
        manually_setup = (Button) findViewById(R.id.manual_setup_btn);

        auto_setup.setOnClickListener(goToIntroPageThree);
        manually_setup.setOnClickListener(skipToConnectionList);
    }

    
    /* reacting to keyboard/trackball events */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(0);
            finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TabletIntroThreeActivity itself sets only 0 or 1, so any other code is only logged here.
        switch (resultCode) {
            case 0:
                break;
                
            case 1:
                setResult(1);
                finish();
                break;
                
            default:
                LogWrapper.w("Unexpected result code received : "+resultCode);
                break;
        }
    }
}
