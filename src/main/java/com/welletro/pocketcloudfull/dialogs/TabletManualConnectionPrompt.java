/*
 * Shows an untitled tablet dialog with three tappable layouts for RDP, VNC and VMware View.
 * Tapping one closes the dialog and starts the matching edit activity through its intent action
 * string.
 */
package com.welletro.pocketcloudfull.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfull.R;

public class TabletManualConnectionPrompt extends Dialog
{
	private final Context mContext;

	public TabletManualConnectionPrompt(Context context)
	{
		super(context);

		mContext = context;

		// Must come before setContentView; Android rejects requesting window features once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tablet_connection_method_prompt_dialog_full);
		
		// The three layouts share one click handler, which tells them apart by view id.
		LinearLayout rdplayout = (LinearLayout) findViewById(R.id.rdplayoutid);
		rdplayout.setOnClickListener(connection_method_clickHandler);
		
		LinearLayout vnclayout = (LinearLayout) findViewById(R.id.vnclayoutid);
		vnclayout.setOnClickListener(connection_method_clickHandler);
		
		LinearLayout vmwareviewlayout = (LinearLayout) findViewById(R.id.vmwareviewlayoutid);
		vmwareviewlayout.setOnClickListener(connection_method_clickHandler);
	}

	private View.OnClickListener	connection_method_clickHandler	= new View.OnClickListener()
																	{
																		public void onClick(View v)
																		{
																			// Closes the dialog before the switch, so it goes
																			// away even if the id matches no case.
																			TabletManualConnectionPrompt.this.dismiss();
																			// RDP opens RdpEditActivity, VNC opens
																			// VncEditActivity, and VMware View opens
																			// ViewEditActivity.
																			switch (v.getId())
																			{
																				
																				case R.id.rdplayoutid:
																				{
																					mContext.startActivity(new Intent("com.welletro.pocketcloudfull.RdpEditActivity"));	
																					break;
																				}
																				
																				case R.id.vnclayoutid:
																				{
																					mContext.startActivity(new Intent("com.welletro.pocketcloudfull.VncEditActivity"));
																					break;
																				}
																				
																				case R.id.vmwareviewlayoutid:
																				{
																					mContext.startActivity(new Intent("com.welletro.pocketcloudfull.ViewEditActivity"));
																					break;
																				}
																			}
																		}

	};
}
