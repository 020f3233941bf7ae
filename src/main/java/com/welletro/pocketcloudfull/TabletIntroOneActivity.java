/*
 * First page of the tablet setup wizard. Guided setup opens TabletIntroTwoActivity for a result,
 * and skip closes this page with result 1. When the page it opened returns 1, it passes 1 on and
 * closes; a 0 keeps it open, and Back closes with 0.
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

import com.welletro.pocketcloudfull.helper.LogWrapper;

public class TabletIntroOneActivity extends Activity {

    private Button skip_this_button;
    private Button guided_setup_button;

    View.OnClickListener skipToConnectionList = new View.OnClickListener() {
        public void onClick(View v) {
            // Result 1 is the same code that later pages send when setup finishes or is skipped.
            setResult(1);
            finish();
        }
    };

    View.OnClickListener goToIntroPageTwo = new View.OnClickListener() {
        public void onClick(View v) {
            // Started by action string, so the manifest must map this action to
            // TabletIntroTwoActivity. Request code 1 is not checked when the result comes back.
            startActivityForResult(new Intent(
                    "com.welletro.pocketcloudfull.TabletIntroTwoActivity"), 1);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display a full-screen window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.tablet_introone);

        skip_this_button = (Button) findViewById(R.id.skip_setup_btn);
        guided_setup_button = (Button) findViewById(R.id.guided_setup_btn);

        guided_setup_button.setOnClickListener(goToIntroPageTwo);
        skip_this_button.setOnClickListener(skipToConnectionList);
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
        // Only resultCode is examined. A 0 means the user backed out of the next page, so this
        // page stays shown.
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
