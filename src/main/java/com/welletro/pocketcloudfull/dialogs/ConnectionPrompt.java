/*
 * Shows an untitled dialog with two tappable layouts that lead to two ways of setting up a
 * connection. Tapping either one first closes the dialog. The auto option selects action bar
 * navigation item 1 and calls changeSettingsLook(0) on the settings fragment. The manual option
 * asks the activity to show its managed dialog with id 14.
 */
package com.welletro.pocketcloudfull.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.fragments.ApplicationSettingsRight;

public class ConnectionPrompt extends Dialog
{
	private final Activity	mActivity;

	public ConnectionPrompt(final Activity act)
	{
		super(act);

		mActivity = act;

		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tablet_connection_type_prompt_dialog);

		LinearLayout autodesklayout = (LinearLayout) findViewById(R.id.autodesklayoutid);
		autodesklayout.setOnClickListener(connection_type_clickHandler);

		LinearLayout manualconnectionlayout = (LinearLayout) findViewById(R.id.manualconnectionlayoutid);
		manualconnectionlayout.setOnClickListener(connection_type_clickHandler);
	}

	private View.OnClickListener	connection_type_clickHandler	= new View.OnClickListener()
																	{
																		public void onClick(View v)
																		{
																			// Dismissed before the switch, so the dialog closes
																			// whichever layout was tapped.
																			ConnectionPrompt.this.dismiss();
																			switch (v.getId())
																			{
																				case R.id.autodesklayoutid:
																				{
																					mActivity.getActionBar().setSelectedNavigationItem(1);																					
																					((ApplicationSettingsRight) mActivity.getFragmentManager().findFragmentById(R.id.applicationsettingsright)).changeSettingsLook(0);
																					break;
																				}
	
																				case R.id.manualconnectionlayoutid:
																				{
																					mActivity.showDialog(14);
																					break;
																				}
																			}
																		}
	
																	};

}
