/*
 * Builds a single-choice alert listing Aux.connectionTypes. Tapping index 0, 1 or 2 starts the
 * View, RDP or VNC edit activity by its action string, and the dialog then closes.
 */
package com.welletro.pocketcloudfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.R;

public class ManualConnectionsPrompt extends AlertDialog.Builder
{

	public ManualConnectionsPrompt(final Context context)
	{
		super(context);

		// The title is given as a resource id, which the builder resolves itself.
		setTitle(R.string.connection_type_prompt);
		setSingleChoiceItems(Aux.connectionTypes, -1, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
					case 0:
					{
						context.startActivity(new Intent("com.welletro.pocketcloudfull.ViewEditActivity"));
						break;
					}

					case 1:
					{
						context.startActivity(new Intent("com.welletro.pocketcloudfull.RdpEditActivity"));
						break;
					}

					case 2:
					{
						context.startActivity(new Intent("com.welletro.pocketcloudfull.VncEditActivity"));
						break;
					}
				}

				// Runs after the switch, so any tapped index, matched or not, closes the dialog.
				dialog.dismiss();
			}
		});
	}

}
