/*
 * First intro screen. Start here opens the second screen for a result, skip closes with result 1,
 * and Back closes with 0. When the second screen returns 1, this one also finishes with 1, so a
 * completion further down the chain unwinds every screen. A returned 0 leaves the user here.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welletro.pocketcloudfull.helper.LogWrapper;

public class IntroOneActivity extends Activity {
    private ImageView start_here_button;
    private ImageView skip_this_button;

    View.OnClickListener skipthislistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(1);
            finish();
        }
    };

    View.OnClickListener goToIntroPageTwo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request code 1 is never checked in onActivityResult; only the result code
            // decides what happens.
            startActivityForResult(new Intent("com.welletro.pocketcloudfull.IntroTwoActivity"), 1);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  , 
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.introone);

        start_here_button = (ImageView) findViewById(R.id.start_here_button_id);
        skip_this_button = (ImageView) findViewById(R.id.skip_this_button_id);
        start_here_button.setOnClickListener(goToIntroPageTwo);
        skip_this_button.setOnClickListener(skipthislistener);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(0);
			finish();
		}
		// Back is not consumed here, so super also handles the key after finish has been called.
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case 0:
            // A 0 means the user backed out of the second screen, so this one stays open.
            break;
        case 1:
            setResult(1);
            finish();
            break;
        default:
            LogWrapper.w("Unexpected result code received : " + resultCode);
        }
    }
}
