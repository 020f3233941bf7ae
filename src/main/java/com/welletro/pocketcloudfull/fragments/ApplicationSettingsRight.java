/*
 * Builds the right-hand pane of a tablet settings screen, which shows one of three pages in the
 * activity's `tablet_settings_emptylayout` container: a JingleWrapper login/logout page, a page of
 * RDP tuning options, and a help page. `changeSettingsLook` picks the page by position, inflates
 * its layout, wires its buttons, and replaces whatever was in the container. The login page keeps
 * its views in fields, because the `JingleLogin` background task reads them after it finishes. The
 * tuning page reads `Aux.settings` and `CommonDb` values into the toggles and the slider, and
 * writes them back only when Save is pressed.
 */
package com.welletro.pocketcloudfull.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.TabletConnectionActivity;
import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.helper.StringUtils;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

import java.util.Locale;

/**
 * Fragment whose visible content is swapped at run time inside a container that belongs to the
 * activity, not to the fragment's own inflated view.
 */
public class ApplicationSettingsRight extends Fragment {

	/**
	 * Set only when page 0 is built; the logout handler and `JingleLogin.onPostExecute` both read
	 * these fields, so they point at whichever login page was built last.
	 */
	private EditText uname;
	private EditText upass;
	private Button button;
	/**
	 * Written by the help-page click handler just before `openWebView` reads it, so it must be set
	 * before that call.
	 */
	private String url;

	/**
	 * Page 0 is built here rather than in `onCreateView`, because `changeSettingsLook` looks up
	 * its container through `getActivity().findViewById`, which needs the activity's views to
	 * exist.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateSettings(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root view is not attached here; the framework adds it to
		// the container after this returns.
		View view = inflater.inflate(R.layout.tablet_settings_page, null);
		return view;
	}

	public void populateSettings(int position) {
		changeSettingsLook(position);
	}

	/**
	 * Positions other than 0, 1 and 2 leave the container unchanged. Each branch empties the
	 * container before adding the new page, so only one page is shown at a time.
	 */
	public void changeSettingsLook(int position) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		LayoutInflater linflater = LayoutInflater.from(getActivity());

		if (position == 0) {
			View jingleLooks = linflater.inflate(R.layout.tablet_application_settings_auto_descovery, null);
			LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tablet_settings_emptylayout);

			uname = (EditText) jingleLooks.findViewById(R.id.google_username_box);
			upass = (EditText) jingleLooks.findViewById(R.id.google_password_box);
			button = (Button) jingleLooks.findViewById(R.id.jingle_dologin_btn);

			// Pre-fills the stored credentials; the password is set only when JingleWrapper
			// reports a non-empty one.
			uname.setText(JingleWrapper.getInstance().getCurrentUsername());
			upass.setTypeface(Typeface.DEFAULT);
			if (StringUtils.isNotEmptyOrNull(JingleWrapper.getInstance().getCurrentPassword())) {
				upass.setText(JingleWrapper.getInstance().getCurrentPassword());
			}

			// Fields can be edited only while logged out, so the credentials shown for an active
			// session cannot be changed.
			if (JingleWrapper.getInstance().isLoggedOut()) {
				uname.setEnabled(true);
				upass.setEnabled(true);
			} else {
				uname.setEnabled(false);
				upass.setEnabled(false);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Locks on the button itself, so two click handlers cannot run this body at
					// once.
					synchronized (button) {
						TabletConnectionActivity owner = (TabletConnectionActivity) getActivity();
						// The username is lower-cased with `Locale.ROOT` so the result does not
						// depend on the device language; the password is only trimmed, keeping its
						// case.
						final String username = uname.getText().toString().toLowerCase(Locale.ROOT).trim();
						final String password = upass.getText().toString().trim();
						if (JingleWrapper.getInstance().isLoggedOut()) {
							// With a missing username or password no login is tried, and only the
							// button label is reset to the login text.
							if (StringUtils.isEmptyOrNull(username, password)) {
								button.setText(R.string.jingle_login);
							} else {
								new JingleLogin(username, password).execute(new Void[] { null, null, null });
							}

						} else if (JingleWrapper.getInstance().isLoggedIn()) {
							// Before logging out, the computers panes are told to refresh presence
							// and reset to item 0, but only if they are present in this activity.
							ComputersLeft appleftFrag = (ComputersLeft) getFragmentManager().findFragmentById(R.id.computersleft);
							if (appleftFrag != null) {
								appleftFrag.fillPresenceData();
							}
							ComputersRight apprightFrag = (ComputersRight) getFragmentManager().findFragmentById(R.id.computersright);
							if (apprightFrag != null) {
								apprightFrag.changeCurrentComputerLook(0);
							}

							uname.setText("");
							upass.setText("");
							// Both credential keys are stored as null, so the next time page 0 is
							// built the fields start empty.
							CommonDb.setKeyValueString(getActivity().getApplicationContext(), "Google Username",
									null);
							CommonDb.setKeyValueString(getActivity().getApplicationContext(), "Google Password",
									null);
							// Clears the RDP and VNC in-memory DAOs. Any exception is logged and
							// swallowed, so the logout below still runs.
							try {
								RdpDaoFactory.getMemoryDao(getActivity().getApplicationContext()).deleteAll();
								VncDaoFactory.getMemoryDao(getActivity().getApplicationContext()).deleteAll();
							} catch (Exception e) {
								LogWrapper.e(e.getMessage());
							}

							uname.setEnabled(true);
							upass.setEnabled(true);
							// Logout is requested last, after the local state has been cleared,
							// using the owning activity's handler and login-dialog object.
							JingleWrapper.getInstance().logoutJingle(owner.getHandler(), owner.getShowJingleLoginDialog(),
									null);
						}
					}
				}
			});

			ll.removeAllViewsInLayout();
			ll.addView(jingleLooks);
			ll.refreshDrawableState();

		} else if (position == 1) {
			View rdpTunning = linflater.inflate(R.layout.tablet_application_settings, null);
			LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tablet_settings_emptylayout);
			final TextView mSoundQualityText = (TextView) rdpTunning.findViewById(R.id.audioSliderInfo);
			final SeekBar mSeekBar = (SeekBar) rdpTunning.findViewById(R.id.audioquality);
			final ToggleButton accept_all_certs = (ToggleButton) rdpTunning.findViewById(R.id.accept_all_certs);
			final Button eraseCertificates = (Button) rdpTunning.findViewById(R.id.delete_all_certificates_btn);

			final ToggleButton wallpaper = (ToggleButton) rdpTunning.findViewById(R.id.wallpaper_toggle);
			final ToggleButton win_drag = (ToggleButton) rdpTunning.findViewById(R.id.win_drag_toggle);
			final ToggleButton menu_anim = (ToggleButton) rdpTunning.findViewById(R.id.menu_anim_toggle);
			final ToggleButton themes = (ToggleButton) rdpTunning.findViewById(R.id.themes_toggle);
			final ToggleButton hq_fonts = (ToggleButton) rdpTunning.findViewById(R.id.hq_fonts_toggle);
			final ToggleButton tap_sound = (ToggleButton) rdpTunning.findViewById(R.id.tap_sound_toggle);
			final ToggleButton keyboard_auto = (ToggleButton) rdpTunning.findViewById(R.id.keyboard_auto_toggle);
			final ToggleButton tp_compact = (ToggleButton) rdpTunning.findViewById(R.id.tp_compact_mode_toggle);

			final Button b2 = (Button) rdpTunning.findViewById(R.id.save_setting);

			// Reloads `Aux.settings` from the database each time this page is shown, so the
			// toggles reflect saved values rather than unsaved edits from an earlier visit.
			final DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
			dbManager.openDB();
			Aux.settings = dbManager.getSettings();
			dbManager.closeDB();

			// Slots 0–6 of `Aux.settings` map in order to the seven toggles; any non-zero value
			// counts as on.
			wallpaper.setChecked(Aux.settings.get(0) != 0);
			win_drag.setChecked(Aux.settings.get(1) != 0);
			menu_anim.setChecked(Aux.settings.get(2) != 0);
			themes.setChecked(Aux.settings.get(3) != 0);
			hq_fonts.setChecked(Aux.settings.get(4) != 0);
			tap_sound.setChecked(Aux.settings.get(5) != 0);
			keyboard_auto.setChecked(Aux.settings.get(6) != 0);
			// Compact mode and certificate acceptance are kept in `CommonDb` as 1/0 ints, and only
			// exactly 1 counts as on.
			tp_compact.setChecked(CommonDb.getKeyValueInt(getActivity(), "TP Compact") == 1);

			SeekBar.OnSeekBarChangeListener onSliderChanged = new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Maps the slider into bands of 20: 0–20 gives no sound, 21–40 low, 41–60 high,
				// 61–80 auto, and 81–100 server. For example, 50 falls in the high band. Any value
				// above 100 falls through to no sound.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if ((progress > 20) && (progress <= 40)) {
						mSoundQualityText.setText(R.string.sound_quality_low);
					} else if ((progress > 40)
							&& (progress <= 60)) {
						mSoundQualityText.setText(R.string.sound_quality_high);
					} else if ((progress > 60)
							&& (progress <= 80)) {
						mSoundQualityText.setText(R.string.sound_quality_auto);
					} else if ((progress > 80) && (progress <= 100)) {
						mSoundQualityText.setText(R.string.sound_quality_server);
					} else {
						mSoundQualityText.setText(R.string.sound_quality_no);
					}
				}
			};
			mSeekBar.setOnSeekBarChangeListener(onSliderChanged);
			accept_all_certs.setChecked((CommonDb.getKeyValueInt(getActivity(), "SSL Cert Accept") == 1));
			// The change listener is attached before the stored value is applied, so a change made
			// here can update the label text.
			mSeekBar.setProgress(CommonDb.getKeyValueInt(getActivity(), "Sound Quality"));

			final Button eraseClouds = (Button) rdpTunning.findViewById(R.id.erase_connections_btn);
			final View.OnClickListener clickHandler = new View.OnClickListener() {
				public void onClick(View v) {
					// One handler serves the erase-connections, delete-certificates and save
					// buttons, choosing by view id. The two erase actions only open dialogs 15 and
					// 16 on the activity.
					switch (v.getId()) {
					case R.id.erase_connections_btn:
						getActivity().showDialog(15);
						break;
					case R.id.delete_all_certificates_btn:
						getActivity().showDialog(16);
						break;
					// Saving converts each toggle back to 1/0 in the same slot order used when
					// loading. The three `CommonDb` values are written directly, and the
					// `Aux.settings` list is then persisted through `DatabaseManager`.
					case R.id.save_setting:
						Aux.settings.set(0, wallpaper.isChecked() ? 1 : 0);
						Aux.settings.set(1, win_drag.isChecked() ? 1 : 0);
						Aux.settings.set(2, menu_anim.isChecked() ? 1 : 0);
						Aux.settings.set(3, themes.isChecked() ? 1 : 0);
						Aux.settings.set(4, hq_fonts.isChecked() ? 1 : 0);
						Aux.settings.set(5, tap_sound.isChecked() ? 1 : 0);
						Aux.settings.set(6, keyboard_auto.isChecked() ? 1 : 0);
						CommonDb.setKeyValueInt(getActivity(), "TP Compact", (tp_compact.isChecked() ? 1 : 0));
						CommonDb.setKeyValueInt(getActivity(), "SSL Cert Accept", (accept_all_certs.isChecked() ? 1 : 0));
						CommonDb.setKeyValueInt(getActivity(), "Sound Quality", mSeekBar.getProgress());

						DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
						dbManager.openDB();
						dbManager.saveSettings();
						dbManager.closeDB();

						break;
					}
				}
			};
			eraseClouds.setOnClickListener(clickHandler);
			b2.setOnClickListener(clickHandler);

			// Same band mapping as above, installed as the slider's change listener.
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if ((progress > 20) && (progress <= 40)) {
						mSoundQualityText.setText(R.string.sound_quality_low);
					} else if ((progress > 40)
							&& (progress <= 60)) {
						mSoundQualityText.setText(R.string.sound_quality_high);
					} else if ((progress > 60)
							&& (progress <= 80)) {
						mSoundQualityText.setText(R.string.sound_quality_auto);
					} else if ((progress > 80) && (progress <= 100)) {
						mSoundQualityText.setText(R.string.sound_quality_server);
					} else {
						mSoundQualityText.setText(R.string.sound_quality_no);
					}
				}
			});
			eraseCertificates.setOnClickListener(clickHandler);

			// `removeAllViewsInLayout` clears the container's children without requesting a layout
			// pass; `addView` then requests one for the new page.
			ll.removeAllViewsInLayout();
			ll.addView(rdpTunning);
			ll.refreshDrawableState();

		} else if (position == 2) {
			View helpLooks = linflater.inflate(R.layout.tablet_help_page, null);
			LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tablet_settings_emptylayout);
			final View.OnClickListener clickHandler = new View.OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {

					case R.id.tp_tips_btn:
						// Starts an activity by its action string, not by class, so it depends on
						// a matching intent filter.
						startActivity(new Intent("com.welletro.pocketcloudfull.TPHelpActivity"));
						break;
					case R.id.support_center_btn:
						url = "http://support.vendor.example/forums";
						openWebView();
						break;
					case R.id.tell_friends_btn:
						tellFriends();
						break;
					case R.id.forum_btn:
						url = "http://community.vendor.example/forum/forumdisplay.php?9-Remote-Desktop-for-Android";
						openWebView();
						break;
					case R.id.wyse_btn:
						url = "http://www.vendor.example";
						openWebView();
						break;
					case R.id.pc_btn:
						url = "http://www.vendor.example/products/software/remote-desktop/android/";
						openWebView();
						break;
					}
				}
			};

			Button tp_tips_btn = (Button) helpLooks.findViewById(R.id.tp_tips_btn);
			tp_tips_btn.setOnClickListener(clickHandler);
			Button supportCenterBtn = (Button) helpLooks.findViewById(R.id.support_center_btn);
			supportCenterBtn.setOnClickListener(clickHandler);
			Button forum_btn = (Button) helpLooks.findViewById(R.id.forum_btn);
			forum_btn.setOnClickListener(clickHandler);
			Button tell_friends_btn = (Button) helpLooks.findViewById(R.id.tell_friends_btn);
			tell_friends_btn.setOnClickListener(clickHandler);
			Button pc_btn = (Button) helpLooks.findViewById(R.id.pc_btn);
			pc_btn.setOnClickListener(clickHandler);
			Button wyse_btn = (Button) helpLooks.findViewById(R.id.wyse_btn);
			wyse_btn.setOnClickListener(clickHandler);

			ll.removeAllViewsInLayout();
			ll.addView(helpLooks);
			ll.refreshDrawableState();
		}
	}

	/**
	 * Sends a share intent with subject and body from resources; the `message/rfc822` type narrows
	 * the chooser to apps that handle mail.
	 */
	private void tellFriends() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.recommend_pc_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.recommend_pc_body));
		sendIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.recommend_pc_chooser_title)));
	}

	/**
	 * Passes the current `url` field as an extra to a web-view activity started by action string.
	 */
	private void openWebView() {
		Intent intent = new Intent("com.welletro.pocketcloudfull.WebViewActivity");
		intent.putExtra("com.welletro.pocketcloudfull.url", url);
		startActivity(intent);
	}

	/**
	 * Starts login on the UI thread, polls for the result on a background thread, then updates the
	 * login page on the UI thread.
	 */
	private class JingleLogin extends AsyncTask<Void, Void, Void> {

		private final String username;
		private final String userpass;

		private JingleLogin(final String uname, final String upass) {
			super();
			username = uname;
			userpass = upass;
		}

		@Override
		protected void onPreExecute() {
			// Dialog 11 is the progress dialog that `onPostExecute` dismisses. The login call and
			// the disabling of the fields happen here, on the UI thread, before polling begins.
			getActivity().showDialog(11);
			JingleWrapper.getInstance().login(username, userpass, null, null, null, null);
			uname.setEnabled(false);
			upass.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean expired = false;
			// Wait up to ten seconds of wall-clock time for the login to complete
			long start = SystemClock.elapsedRealtime();
			while (!JingleWrapper.getInstance().isLoggedIn() && !expired) {
				// Checks every 500 ms. If the login never completes, the expired flag is set once
				// more than 10,000 ms have passed, and the loop ends after one more sleep, roughly
				// 11 seconds in total.
				if (SystemClock.elapsedRealtime() - start > 10000) {
					expired = true;
				}
				SystemClock.sleep(500);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			try {
				// Dismissal can throw if the dialog is no longer shown; that is logged so the
				// label and field updates below still run.
				getActivity().dismissDialog(11);
			} catch (Exception e) {
				LogWrapper.e("Failed to dismiss dialog JINGLE_CONNECTION_PROGRESS_DIALOG");
				LogWrapper.e("error: " + e.getMessage());
			}
			// If the login is neither reported as logged out nor as logged in, for instance still
			// in progress after the timeout, both the label and the fields are left as they are.
			if (JingleWrapper.getInstance().isLoggedOut()) {
				button.setText(R.string.jingle_login);
				uname.setEnabled(true);
				upass.setEnabled(true);
			} else if (JingleWrapper.getInstance().isLoggedIn()) {
				button.setText(R.string.jingle_logout);
			}
		}
	}
}
