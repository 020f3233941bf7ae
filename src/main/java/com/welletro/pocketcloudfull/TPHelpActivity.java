/*
 * Shows the static touchpad help layout.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.os.Bundle;

/**
 * A page of touchpad tips.
 */
public class TPHelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tp_help);
    }
}
