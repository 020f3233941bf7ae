/*
 * Robolectric tests of the tablet connection activity under the xlarge-land qualifiers. Each test
 * resets the app state and seeds connections through TestSupport, then builds the activity with
 * open(). It drives views, list rows, context items and dialogs, and checks the panels, the next
 * started intent, and the values in the database and CommonDb. The sign-in test also needs the
 * local chat server that TestSupport.prosody() starts.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welletro.pocketcloudfull.fragments.ApplicationSettingsLeft;
import com.welletro.pocketcloudfull.fragments.ComputersLeft;
import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {
    private Context context;
    private TabletConnectionActivity activity;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
        // reset() leaves ANDROID_DEVICE_TYPE at 1; these tests set it to 0 before any activity is
        // built.
        Aux.ANDROID_DEVICE_TYPE = 0;
    }

    private TabletConnectionActivity open() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // fragments and views exist when they are looked up.
        activity = Robolectric.buildActivity(TabletConnectionActivity.class).setup().get();
        return activity;
    }

    private ListView computers() {
        // A ListView makes its row views only during layout, so the list is measured and laid out
        // at 600 by 2000 pixels; without that, getChildAt() would return null.
        ListView list = ((ComputersLeft) activity.getFragmentManager().findFragmentById(R.id.computersleft)).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        return list;
    }

    private LinearLayout panel(int id) {
        return (LinearLayout) activity.findViewById(id);
    }

    private Intent started() {
        // Each call takes the next recorded start off the shadow's queue, so successive calls see
        // successive intents, and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsGroupsAndTheSummaryFollowsTheSelection() throws Exception {
        TestSupport.manual(context, "Alpha", "Beta");
        TestSupport.discovered(context, "Home", "online");
        open();
        ListView list = computers();
        // Three rows: the discovered Home, then Alpha and Beta. A header, with a leading space,
        // shows only on the first row of each group, and the discovered header uses the "off"
        // string.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getChildAt(0), second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals(" " + context.getString(R.string.discoverd_connections_off), ((TextView) first.findViewById(R.id.connection_header)).getText().toString());
        assertEquals(" " + context.getString(R.string.manual_connections), ((TextView) second.findViewById(R.id.connection_header)).getText().toString());
        assertEquals(View.GONE, third.findViewById(R.id.connection_header).getVisibility());
        assertEquals("Beta", ((TextView) third.findViewById(R.id.cloud_name)).getText().toString());

        // Position 1 is Alpha. Selecting it fills the summary panel, and connect then starts the
        // RDP session with cloud id "1", since Alpha is the first row saved in the fresh RDP
        // table.
        list.performItemClick(second, 1, 1);
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.computer_summary_name_id)).getText().toString());
        activity.findViewById(R.id.connect_button_id).performClick();
        Intent connect = started();
        assertEquals("com.welletro.pocketcloudfull.RdpSessionActivity", connect.getAction());
        assertEquals("1", connect.getStringExtra("com.welletro.pocketcloudfull.cloud.id"));
        activity.findViewById(R.id.connection_setting_botton_id).performClick();
        assertEquals("com.welletro.pocketcloudfull.RdpEditActivity", started().getAction());

        ComputersLeft left = (ComputersLeft) activity.getFragmentManager().findFragmentById(R.id.computersleft);
        // Context item 2 on row 0, Home, opens the discovered-computer editor. Item 3 removes the
        // row it is used on: two uses bring the count from 3 down to 1.
        left.onContextItemSelected(TestSupport.menuItem(2, 0));
        assertEquals("com.welletro.pocketcloudfull.AutoRdpEditActivity", started().getAction());
        left.onContextItemSelected(TestSupport.menuItem(3, 2)); // Beta, while Alpha stays selected
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.computer_summary_name_id)).getText().toString());
        left.onContextItemSelected(TestSupport.menuItem(3, 1)); // the selected Alpha: both panels go to Home
        assertEquals(1, computers().getAdapter().getCount());
        assertEquals("Home", ((TextView) activity.findViewById(R.id.computer_summary_name_id)).getText().toString());
        assertEquals("Home", left.findLastSelectedConnection().getName());
    }

    @Test
    public void offlineDiscoveredComputerGetsTheOfflineMessage() throws Exception {
        // With Home the only computer, the connect button acts on it without a click on the list;
        // because it is offline, a dialog appears and no activity starts.
        TestSupport.discovered(context, "Home", "offline");
        open();
        activity.findViewById(R.id.connect_button_id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.jingle_offline_connection), shadowOf(dialog).getMessage().toString());
        assertEquals(null, started());
    }

    @Test
    public void addComputerPromptsLeadToTheEditScreensOrTheSignInPage() {
        open();
        // The blank-computer icon opens a dialog of choices; choosing manual and then VNC leads to
        // the VNC editor.
        activity.findViewById(R.id.tablet_icon_blank_id).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.manualconnectionlayoutid).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vnclayoutid).performClick();
        assertEquals("com.welletro.pocketcloudfull.VncEditActivity", started().getAction());

        activity.findViewById(R.id.tablet_icon_blank_id).performClick();
        // The sign-in choice switches the action bar to tab 1, hides the computers tab and shows
        // the Google sign-in box in the empty settings panel.
        ShadowDialog.getLatestDialog().findViewById(R.id.autodesklayoutid).performClick();
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_tab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.computers_tab).getVisibility());
        assertTrue(panel(R.id.tablet_settings_emptylayout).findViewById(R.id.google_username_box) != null);
    }

    @Test
    public void settingsPageSavesTogglesAndSliderAndErasesAfterConfirming() throws Exception {
        TestSupport.manual(context, "Alpha", "Beta");
        // An empty file in the certs folder gives the delete-certificates button something to
        // remove.
        new File(context.getDir("certs", Context.MODE_PRIVATE), "10.0.0.5_3389.cert").createNewFile();
        open();
        ApplicationSettingsLeft left = (ApplicationSettingsLeft) activity.getFragmentManager().findFragmentById(R.id.applicationsettingsleft);
        // Settings list position 1 opens the page with the toggles and the audio slider; TP
        // compact reads on, matching CommonDb's default of 1.
        left.onListItemClick(left.getListView(), null, 1, 1);
        ToggleButton wallpaper = (ToggleButton) activity.findViewById(R.id.wallpaper_toggle);
        ToggleButton tapSound = (ToggleButton) activity.findViewById(R.id.tap_sound_toggle);
        assertFalse(wallpaper.isChecked());
        assertTrue(tapSound.isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.tp_compact_mode_toggle)).isChecked());

        SeekBar sound = (SeekBar) activity.findViewById(R.id.audioquality);
        TextView soundText = (TextView) activity.findViewById(R.id.audioSliderInfo);
        // Each pair is a slider value and its expected label; 40/41 and 80/81 sit on either side
        // of a band edge. The loop ends at 81, which is the value saved below.
        int[][] bands = { { 20, R.string.sound_quality_no }, { 40, R.string.sound_quality_low }, { 41, R.string.sound_quality_high },
                { 80, R.string.sound_quality_auto }, { 81, R.string.sound_quality_server } };
        for (int[] band : bands) {
            sound.setProgress(band[0]);
            assertEquals(context.getString(band[1]), soundText.getText().toString());
        }

        wallpaper.setChecked(true);
        tapSound.setChecked(false);
        ((ToggleButton) activity.findViewById(R.id.accept_all_certs)).setChecked(true);
        // Against the default row [0, 0, 0, 0, 0, 1, 1], saving sets index 0 to 1 and index 5 to
        // 0, matching wallpaper turned on and tap sound turned off. The certificate toggle and the
        // slider are saved as separate CommonDb keys.
        activity.findViewById(R.id.save_setting).performClick();
        DatabaseManager db = DatabaseManager.getInstance(context);
        db.openDB();
        assertEquals("[1, 0, 0, 0, 0, 0, 1]", db.getSettings().toString());
        db.closeDB();
        assertEquals(81, (int) CommonDb.getKeyValueInt(context, CommonDb.SOUND_QUALITY));
        assertEquals(1, (int) CommonDb.getKeyValueInt(context, CommonDb.SSL_CERT_ACCEPT));

        // Both erase buttons act only once the confirmation's positive button is clicked. Erasing
        // connections empties every connection store and brings back the blank add-computer icon.
        activity.findViewById(R.id.delete_all_certificates_btn).performClick();
        confirm();
        assertEquals(0, context.getDir("certs", Context.MODE_PRIVATE).list().length);
        activity.findViewById(R.id.erase_connections_btn).performClick();
        confirm();
        assertEquals(0, ConnectionManager.getConnections(context).size());
        assertTrue(activity.findViewById(R.id.tablet_icon_blank_id) != null);
    }

    @Test
    public void helpPageStartsItsScreens() {
        open();
        ApplicationSettingsLeft left = (ApplicationSettingsLeft) activity.getFragmentManager().findFragmentById(R.id.applicationsettingsleft);
        // Position 2 opens the help page.
        left.onListItemClick(left.getListView(), null, 2, 2);
        activity.findViewById(R.id.tp_tips_btn).performClick();
        assertEquals("com.welletro.pocketcloudfull.TPHelpActivity", started().getAction());
        // Each link button starts the in-app web view with an http URL; building a WebViewActivity
        // from that intent checks that the intent is enough to start it.
        for (int id : new int[] { R.id.support_center_btn, R.id.forum_btn, R.id.pc_btn, R.id.wyse_btn }) {
            activity.findViewById(id).performClick();
            Intent web = started();
            assertEquals("com.welletro.pocketcloudfull.WebViewActivity", web.getAction());
            assertTrue(web.getStringExtra("com.welletro.pocketcloudfull.url").startsWith("http://"));
            Robolectric.buildActivity(WebViewActivity.class, web).setup();
        }
        // Tell-friends wraps an ACTION_SEND intent in a chooser.
        activity.findViewById(R.id.tell_friends_btn).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void signInPageLogsInAndOut() throws Exception {
        TestSupport.prosody();
        open();
        // a wrong password: dialog 4 tells the sign-in failed, still signed out
        ((EditText) activity.findViewById(R.id.google_username_box)).setText("alice@gmail.com");
        ((EditText) activity.findViewById(R.id.google_password_box)).setText("wrong");
        activity.findViewById(R.id.jingle_dologin_btn).performClick();
        // The sign-in result comes back asynchronously, so the looper is idled until the failure
        // dialog's title appears, for up to 10 s.
        TestSupport.idleUntil(() -> context.getString(R.string.jingle_login_failed_t).equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())), 10000);
        assertEquals(context.getString(R.string.jingle_login_failed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(JingleWrapper.getInstance().isLoggedOut());
        confirm();

        // Only the successful sign-in needs this; from here on each AsyncTask holds off until the
        // sign-in completes.
        TestSupport.deviceTimeForTasks();
        ((EditText) activity.findViewById(R.id.google_username_box)).setText("Alice@gmail.com ");
        ((EditText) activity.findViewById(R.id.google_password_box)).setText("secret");
        // The capital letter and trailing space in the username are expected not to stop the
        // sign-in as alice.
        Button button = (Button) activity.findViewById(R.id.jingle_dologin_btn);
        button.performClick();
        // The button label changing to the logout text marks the end of the sign-in; the wait
        // allows up to 15 s.
        TestSupport.idleUntil(() -> button.getText().toString().equals(context.getString(R.string.jingle_logout)), 15000);
        assertTrue(JingleWrapper.getInstance().isLoggedIn());

        // Signing out rebuilds the panel. The wait ends only once the user is signed out and the
        // view under the button's id is a new object; after that the username box is empty and the
        // stored Google username is gone.
        button.performClick();
        TestSupport.idleUntil(() -> JingleWrapper.getInstance().isLoggedOut()
                && activity.findViewById(R.id.jingle_dologin_btn) != button, 10000);
        assertEquals("", ((EditText) activity.findViewById(R.id.google_username_box)).getText().toString());
        assertEquals(null, CommonDb.getKeyValueString(context, CommonDb.GOOGLE_USERNAME));
    }
}
