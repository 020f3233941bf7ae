/*
 * Shows the page from the url extra in a WebView, with a close button and a checkbox that keeps
 * the new-features screen from showing again. Closing by the button or by the back key counts the
 * saved VNC, RDP and View connections. When there are none it opens the IntroOneActivity screen,
 * otherwise the connection list, using tablet variants when the device type is 0. Those screens
 * are started for a result, and a result code of 1 makes this activity return 1 as well and
 * finish.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

/**
 * WebView activity which have a button to be closed. Used to implement dialog
 * with web view.
 * 
 */
public class CancelableWebViewActivity extends Activity {
    private WebView webView;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.cancelable_web_view);
        closeButton = (Button) findViewById(R.id.cancel_web_view_btn);

        webView = (WebView) findViewById(R.id.wyse_cancelable_webview);
        webView.setWebViewClient(new WyseWebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript and zoom are enabled for the page; WyseWebViewClient keeps followed links
        // inside this view.
        webView.getSettings().setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("com.welletro.pocketcloudfull.url");
        webView.loadUrl(url);

        TextView title = (TextView) findViewById(R.id.cancelable_webview_header);
        title.setText(R.string.new_features);
        
        CheckBox checkbox = (CheckBox)findViewById(R.id.show_features_again_checkbox);
        checkbox.setOnClickListener(onCheck);
        
        
        closeButton.setOnClickListener(clickHandler);
    }

    /**
     * Handle result from activity which was started in this activity using
     * startActivityForResult(...)
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only the result code is checked and the request code is ignored; any code other than 1,
        // including a cancel, leaves this screen open.
        switch (resultCode) {
            case 1:
                 // Returning 1 upward lets a caller that handles code 1 the same way close in
                 // turn, unwinding the stack.
                 setResult(1);
                 finish();
                 break;
            default:
                LogWrapper.w("Unexpected result code received : " + resultCode);
        }

    }
    
    View.OnClickListener clickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If a DAO throws, the partial sum is kept: with 2 VNC entries and a failing RDP read
            // the total is 2, so the list screen opens.
            int totalConnections = 0;
            try {
                totalConnections += VncDaoFactory
                        .getDefaultDao(getApplicationContext()).getAll().size();
                totalConnections += RdpDaoFactory
                        .getDefaultDao(getApplicationContext()).getAll().size();
                totalConnections += ViewDaoFactory
                        .getDefaultDao(getApplicationContext()).getAll().size();
            } catch (Exception ex) {
                LogWrapper.e("Error reading database count");
            }
            // Type 0 selects the tablet screens; any other type selects the non-tablet ones.
            if (Aux.ANDROID_DEVICE_TYPE == 0) {
                if (totalConnections == 0) {
                    // Request code 1 is passed, but onActivityResult never reads it.
                    startActivityForResult(new Intent(
                            "com.welletro.pocketcloudfull.TabletIntroOneActivity"),
                            1);
                } else {
                    startActivityForResult(
                            new Intent(
                                    "com.welletro.pocketcloudfull.TabletConnectionActivity"),
                            1);
                }
            } else {
                if (totalConnections == 0) {
                    startActivityForResult(new Intent(
                            "com.welletro.pocketcloudfull.IntroOneActivity"),
                            1);
                } else {
                    startActivityForResult(new Intent(
                            "com.welletro.pocketcloudfull.ConnectionListActivity"),
                            1);
                }

            }
        }

    };
    
    private View.OnClickListener onCheck = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean checked = ((CheckBox) v).isChecked();
            // Only checking writes the flag; unchecking stores nothing, so a stored 1 is not reset
            // here.
            if(checked){
                CommonDb.setKeyValueInt(getApplicationContext(), "Show New Features", 1); //Mark database to not show new features again
            }
        }
        
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same count and routing as the close button, so the back key does not simply finish
            // this activity.
            int totalConnections = 0;
            try {
                totalConnections += VncDaoFactory
                        .getDefaultDao(getApplicationContext()).getAll().size();
                totalConnections += RdpDaoFactory
                        .getDefaultDao(getApplicationContext()).getAll().size();
                totalConnections += ViewDaoFactory
                        .getDefaultDao(getApplicationContext()).getAll().size();
            } catch (Exception ex) {
                LogWrapper.e("Error reading database count");
            }
            if (Aux.ANDROID_DEVICE_TYPE == 0) {
                if (totalConnections == 0) {
                    startActivityForResult(new Intent(
                            "com.welletro.pocketcloudfull.TabletIntroOneActivity"),
                            1);
                } else {
                    startActivityForResult(
                            new Intent(
                                    "com.welletro.pocketcloudfull.TabletConnectionActivity"),
                            1);
                }
            } else {
                if (totalConnections == 0) {
                    startActivityForResult(new Intent(
                            "com.welletro.pocketcloudfull.IntroOneActivity"),
                            1);
                } else {
                    startActivityForResult(new Intent(
                            "com.welletro.pocketcloudfull.ConnectionListActivity"),
                            1);
                }

            }
            // Consuming the key stops the default back handling, which would otherwise finish the
            // activity.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Simple web view client whit all urls opened in this web view.
     * 
     */
    private class WyseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the url here and returning true keeps every navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
