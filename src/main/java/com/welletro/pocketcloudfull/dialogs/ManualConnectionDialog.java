/*
 * Builds an alert dialog that lists the connection types from Aux.connectionTypes. Picking index
 * 0, 1 or 2 opens the View, RDP or VNC edit screen through its intent action, and then the dialog
 * closes.
 */
package com.welletro.pocketcloudfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.R;

public class ManualConnectionDialog extends AlertDialog.Builder
{

	public ManualConnectionDialog(final Context context)
	{
		super(context);

		setTitle(context.getResources().getText(R.string.connection_type_prompt));
		// -1 leaves no item checked at first, so the first tap always counts as a choice.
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

				// Reached for every index, including one outside 0 to 2, which closes the dialog
				// without opening anything.
				dialog.dismiss();
			}
		});
	}

}
