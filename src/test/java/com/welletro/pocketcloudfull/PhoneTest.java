/*
 * Drives the phone screens end to end under Robolectric: the connection list, the add dialog, the
 * edit screens and the screen for a discovered computer. Tests seed connections through
 * TestSupport, build activities with intents shaped like the app's own and click views. They then
 * check the started intents, the toasts, and what ConnectionManager or the DAOs now hold. Stored
 * positions travel as string extras, and the list shows discovered computers before manual
 * connections, which decides the position each click and menu item points at.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.secure.Crypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
    }

    /**
     * Replaces the text of the EditText with the given id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds the intent an edit screen reads: the position as a string and the edit extra set to
     * an empty string. With these, the tests expect the screen to open in edit mode on that stored
     * connection.
     */
    private static Intent edit(int position) {
        Intent intent = new Intent();
        intent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(position));
        intent.putExtra("com.welletro.pocketcloudfull.cloud.edit", "");
        return intent;
    }

    @Test
    public void listConnectsEditsDeletesAndBrowses() throws Exception {
        TestSupport.manual(context, "Alpha", "Beta");
        TestSupport.discovered(context, "Home", "online");
        TestSupport.discovered(context, "Lab", "offline");
        ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        ListView rows = list.getListView();
        // The list is measured and laid out by hand so that getChildAt returns real row views. A
        // height of 2000 leaves room for all four rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        assertEquals(4, rows.getAdapter().getCount());
        // Rows run Home, Lab, Alpha, Beta. Only the first row of each group shows a header, and
        // the manual group's header text starts with a space.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.connection_header).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.connection_header).getVisibility());
        assertEquals(" " + context.getString(R.string.manual_connections), ((TextView) rows.getChildAt(2).findViewById(R.id.connection_header)).getText().toString());
        assertEquals("Lab", ((TextView) rows.getChildAt(1).findViewById(R.id.cloud_name)).getText().toString());

        // Clicking the offline discovered row only shows a toast and starts nothing. Clicking the
        // online row at position 0 starts the RDP session with "0" as its id.
        rows.performItemClick(null, 1, 1);
        assertEquals(context.getString(R.string.jingle_offline_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        rows.performItemClick(null, 0, 0);
        Intent connect = shadowOf(list).getNextStartedActivity();
        assertEquals("com.welletro.pocketcloudfull.RdpSessionActivity", connect.getAction());
        assertEquals("0", connect.getStringExtra("com.welletro.pocketcloudfull.cloud.id"));

        // Each menuItem call leads to a different action. (4, 0) starts the file browser for the
        // online computer, whose remote URI ends in its name. (2, 3) starts the VNC editor. (3, 2)
        // removes Alpha, after which three rows remain and ConnectionManager reports Beta at
        // position 2.
        list.onContextItemSelected(TestSupport.menuItem(4, 0));
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals("com.welletro.pocketcloudfull.FileBrowserActivity", browse.getAction());
        assertEquals("alice@gmail.com/Home", browse.getStringExtra(Aux.JINGE_REMOTE_MACHINE_URI));
        list.onContextItemSelected(TestSupport.menuItem(2, 3));
        assertEquals("com.welletro.pocketcloudfull.VncEditActivity", shadowOf(list).getNextStartedActivity().getAction());
        list.onContextItemSelected(TestSupport.menuItem(3, 2));
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertEquals("Beta", ConnectionManager.getConnection(context, 2).getName());
    }

    @Test
    public void addsRdpVncAndViewThroughTheDialogAndTheirScreens() throws Exception {
        ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        // Each entry holds the item index in the add dialog, the screen that item must start, and
        // the password typed there. The entries show that item 0 adds a view connection, item 1 an
        // RDP one and item 2 a VNC one.
        String[][] entries = { { "1", "RdpEditActivity", "rdp-pass" }, { "2", "VncEditActivity", "vnc-pass" }, { "0", "ViewEditActivity", "view-pass" } };
        for (String[] entry : entries) {
            list.findViewById(R.id.add_connection_btn).performClick();
            AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(choose).clickOnItem(Integer.parseInt(entry[0]));
            Intent started = shadowOf(list).getNextStartedActivity();
            assertEquals("com.welletro.pocketcloudfull." + entry[1], started.getAction());
            // The started intent is passed into the class named by its action, so each edit screen
            // runs with exactly what the dialog sent.
            Activity screen = Robolectric.buildActivity(Class.forName("com.welletro.pocketcloudfull." + entry[1]).asSubclass(Activity.class), started).setup().get();
            type(screen, R.id.address, "host-" + entry[1]);
            type(screen, R.id.password, entry[2]);
            // Saving must finish the screen. The short pause separates the three saves, and the
            // later checks find RDP at position 0 and view at position 2, which is the order they
            // were saved in.
            screen.findViewById(R.id.save).performClick();
            assertTrue(screen.isFinishing());
            Thread.sleep(5);
        }
        assertEquals(3, ConnectionManager.getConnections(context).size());
        assertEquals("host-RdpEditActivity", ConnectionManager.getConnection(context, 0).listName());
        assertEquals("host-ViewEditActivity", ConnectionManager.getConnection(context, 2).listName());
        // The adapter hands back the password exactly as it was typed.
        assertEquals("rdp-pass", ((RdpConnectionListAdapter) ConnectionManager.getConnection(context, 0)).getConnection().getPassword());
        DatabaseManager db = DatabaseManager.getInstance(context);
        db.openDB();
        // One row is saved per table. In each, the stored password no longer ends with the typed
        // text, yet Crypto.decrypt restores it, so the database and the getters hold different
        // forms.
        for (String table : new String[] { "rdp_connections", "vnc_connections", "view_connections" }) {
            Cursor stored = db.getDB().rawQuery("select password from " + table, null);
            stored.moveToFirst();
            assertFalse(stored.getString(0).endsWith("-pass"));
            assertTrue(Crypto.decrypt(stored.getString(0)).endsWith("-pass"));
            stored.close();
        }
        db.closeDB();
    }

    @Test
    public void editChangesInPlaceAndAnEmptyAddressIsRefused() throws Exception {
        TestSupport.manual(context, "Alpha", "Beta");
        // Position 0 is Alpha, whose user as seeded by TestSupport.manual is loaded into the form.
        // Changing only the user must keep the stored password and update the same record, so the
        // count stays at two.
        RdpEditActivity edit = Robolectric.buildActivity(RdpEditActivity.class, edit(0)).setup().get();
        assertEquals(context.getString(R.string.edit_computer), ((TextView) edit.findViewById(R.id.title)).getText().toString());
        assertEquals("bob", ((EditText) edit.findViewById(R.id.user)).getText().toString());
        type(edit, R.id.user, "carol");
        edit.findViewById(R.id.save).performClick();
        RdpConnection changed = ((RdpConnectionListAdapter) ConnectionManager.getConnection(context, 0)).getConnection();
        assertEquals("carol", changed.getUser());
        assertEquals("rdp-secret", changed.getPassword());
        assertEquals(2, ConnectionManager.getConnections(context).size());

        // Built without an intent, this VNC screen would add a connection. With an empty address,
        // save shows the address_required toast, the screen stays open and nothing new is stored.
        VncEditActivity empty = Robolectric.buildActivity(VncEditActivity.class).setup().get();
        type(empty, R.id.password, "x");
        empty.findViewById(R.id.save).performClick();
        assertEquals(context.getString(R.string.address_required), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        assertEquals(2, ConnectionManager.getConnections(context).size());
    }

    @Test
    public void discoveredComputersAreEditedWithLibwyseKeyboardLayouts() throws Exception {
        TestSupport.discovered(context, "Home", "online");
        AutoRdpEditActivity rdp = Robolectric.buildActivity(AutoRdpEditActivity.class, edit(0)).setup().get();
        Spinner keyboard = (Spinner) rdp.findViewById(R.id.kb_spinner_auto);
        // The spinner holds 24 layouts with English (United States) first. getLanguageIndex turns
        // the code 1031 into its spinner position, and the saved connection then carries 1031
        // again.
        assertEquals(24, keyboard.getAdapter().getCount());
        assertEquals("English (United States)", keyboard.getAdapter().getItem(0).toString());
        keyboard.setSelection(rdp.getLanguageIndex(1031));
        type(rdp, R.id.user_auto, "dave");
        rdp.findViewById(R.id.save_auto).performClick();
        // The edit is found in the memory DAO through getByMAC with the name given to
        // TestSupport.discovered. A total of one entry shows the save replaced the discovered
        // entry rather than adding one.
        RdpConnection saved = RdpDaoFactory.getMemoryDao(context).getByMAC("Home");
        assertEquals(1031, saved.getKbLayout());
        assertEquals("dave", saved.getUser());
        assertEquals(1, RdpDaoFactory.getMemoryDao(context).getAll().size());
    }
}
