/*
 * Final intro screen. Tapping the done image closes it with result 1. Back logs out of the Jingle
 * session, stops the AutoDiscovery service and closes it with result 0, so the screen that started
 * it can tell completion from cancellation.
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
import com.welletro.pocketcloudfull.jingle.JingleWrapper;

public class IntroFourActivity extends Activity {
	View.OnClickListener finishEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Result 1 tells the caller that setup finished and that the whole intro chain should
			// close.
			setResult(1);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  , 
		                               WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		setContentView(R.layout.introfour);
		ImageView finish = (ImageView) findViewById(R.id.done_image_id);
		finish.setOnClickListener(finishEvent);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrapper.v(getClass().getName() + " requestCode: " + requestCode + " resultCode: " + resultCode);
		// Any result returned to this screen, whatever its code, ends it with result 1.
		setResult(1);
		finish();
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			JingleWrapper.getInstance().logoutJingle(null, null, null);
			stopService(new Intent("com.welletro.pocketcloudfull.services.AutoDiscovery").setPackage(getPackageName()));
			setResult(0);
			finish();
			// Returning true consumes Back, so the default handler does not act on the key again
			// after finish.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
