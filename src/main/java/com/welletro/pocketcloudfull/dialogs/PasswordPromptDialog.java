/*
 * Asks for a session password in a modal dialog built on the vnc_password_prompt layout. OK stores
 * the trimmed text as the "password" credential on the session activity. It then posts the
 * optional runnable to that activity's handler, so the runnable runs after the credential is in
 * place. Cancel ends the session activity.
 */
package com.welletro.pocketcloudfull.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.session.AbstractSessionActivity;

public class PasswordPromptDialog extends AlertDialog.Builder
{
	private final AbstractSessionActivity	mActivity;

	public PasswordPromptDialog(final AbstractSessionActivity activity, int resMessage, final Runnable runnable)
	{
		super(activity);

		mActivity = activity;

		final LinearLayout.LayoutParams layoutParamsExpWrap = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																							FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsExpWrap.gravity = Gravity.CENTER_HORIZONTAL;

		View vncLogin = LayoutInflater.from(mActivity).inflate(R.layout.vnc_password_prompt, null);

		final FrameLayout vncPromptLayout = new FrameLayout(mActivity);

		vncPromptLayout.addView(vncLogin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																		FrameLayout.LayoutParams.WRAP_CONTENT));

		final EditText vncPasswordBox = (EditText) vncLogin.findViewById(R.id.vnc_password_box);

		setTitle(resMessage);
		setIcon(R.drawable.icon_full);
		// Not cancelable, so back or an outside tap cannot close the dialog; the user has to
		// choose OK or Cancel.
		setCancelable(false);
		setView(vncPromptLayout);

		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();

				// Trimmed, so a password typed with leading or trailing spaces is stored without
				// them.
				mActivity.addCredential("password", vncPasswordBox.getText().toString().trim());

				// Posted rather than run directly, so the runnable executes on the handler's
				// thread after this click returns; a null runnable only stores the credential.
				if (runnable != null)
					mActivity.getHandler().post(runnable);
			}
		});

		setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();

				// Declining the password closes the whole session activity, not just the dialog.
				mActivity.finish();
			}
		});
	}
}
