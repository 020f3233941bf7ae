/*
 * Robolectric tests for signing in through JingleWrapper, the phone and tablet intro wizards, the
 * list of discovered computers, and logout. setUp resets the app, calls TestSupport.prosody(), and
 * records every ACTION_CONNECTION broadcast in arrival order so tests can read the stop codes.
 * tearDown stops every companion still held in the companions list. Tests sign in through the
 * wizard pages, SafeLoginTask, JingleWrapper.login or TestSupport.signIn, then poll with idleUntil
 * until the expected state appears.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.jingle.SafeLoginTask;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.secure.Crypto;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import companion.Companion;

@RunWith(RobolectricTestRunner.class)
public class JingleTest {
    private Context context;
    /**
     * Each companion started through computer is kept here so tearDown can stop it; a test that
     * stops one early removes it first.
     */
    private final List<Companion> companions = new ArrayList<Companion>();
    /**
     * Filled by the receiver in arrival order, so index 0 is the first broadcast since setUp.
     */
    private final List<Intent> connectionBroadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
        TestSupport.prosody();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                connectionBroadcasts.add(intent);
            }
        }, new IntentFilter(JingleWrapper.ACTION_CONNECTION));
    }

    @After
    public void tearDown() {
        for (Companion companion : companions) {
            companion.stop();
        }
    }

    /**
     * The companion serves the working directory and has no printer.
     */
    private Companion computer(String resource, String name, String mac) throws Exception {
        Companion companion = TestSupport.companion(resource, name, mac, new File("."), "");
        companions.add(companion);
        return companion;
    }

    /**
     * Stores the account in the same encrypted form the app reads back, so a test can sign in
     * without the wizard.
     */
    private void storeAccount(String user, String password) throws Exception {
        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_USERNAME, Crypto.encrypt(user));
        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_PASSWORD, Crypto.encrypt(password));
    }

    /**
     * Page two's Next starts page three, which signs in. A computer found by discovery should then
     * move the wizard to page four.
     */
    @Test
    public void phoneWizardSignsInAndReachesTheLastPageOnceAComputerIsFound() throws Exception {
        computer("pc1", "Office PC", "00:11:22:33:44:55");
        IntroTwoActivity two = Robolectric.buildActivity(IntroTwoActivity.class).setup().get();
        ((EditText) two.findViewById(R.id.intro_google_username_box_id)).setText("alice@gmail.com");
        ((EditText) two.findViewById(R.id.intro_google_password_box_id)).setText("secret");
        two.findViewById(R.id.next_id).performClick();
        Intent three = shadowOf(two).getNextStartedActivity();
        assertEquals("com.welletro.pocketcloudfull.IntroThreeActivity", three.getAction());

        IntroThreeActivity page = Robolectric.buildActivity(IntroThreeActivity.class, three).setup().get();
        // Discovery starts only after sign-in has finished.
        TestSupport.idleUntil(JingleWrapper.getInstance()::isLoggedIn, 10000);
        TestSupport.startDiscovery();
        TestSupport.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 10000);
        assertEquals("com.welletro.pocketcloudfull.IntroFourActivity", shadowOf(page).getNextStartedActivity().getAction());

        // backing out of the last page ends the sign-in and stops the discovery service
        page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Checks the action of the service intent that was stopped.
        assertEquals("com.welletro.pocketcloudfull.services.AutoDiscovery", shadowOf(page).getNextStoppedService().getAction());
        TestSupport.idleUntil(JingleWrapper.getInstance()::isLoggedOut, 10000);
    }

    /**
     * A rejected password shows the failure dialog on page three. Dismissing it ends the sign-in
     * and returns result code 2, and page two then clears the password box.
     */
    @Test
    public void wrongPasswordBringsBackPageTwoWithThePasswordCleared() throws Exception {
        ActivityController<IntroTwoActivity> two = Robolectric.buildActivity(IntroTwoActivity.class).setup();
        ((EditText) two.get().findViewById(R.id.intro_google_username_box_id)).setText("alice@gmail.com");
        ((EditText) two.get().findViewById(R.id.intro_google_password_box_id)).setText("wrong");
        two.get().findViewById(R.id.next_id).performClick();
        // Page three is started for a result, so the test builds it from that intent and later
        // feeds its result code back to page two.
        Intent next = shadowOf(two.get()).getNextStartedActivityForResult().intent;
        IntroThreeActivity three = Robolectric.buildActivity(IntroThreeActivity.class, new Intent(next)).setup().get();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.jingle_login_failed), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(three).getResultCode());
        assertTrue(JingleWrapper.getInstance().isLoggedOut());

        // Hands page two the same result code page three set, which is what clears the password
        // field.
        shadowOf(two.get()).receiveResult(next, 2, null);
        assertEquals("", ((EditText) two.get().findViewById(R.id.intro_google_password_box_id)).getText().toString());
    }

    /**
     * A user name without a domain is refused with a toast and starts no page. With a stored
     * account and a computer present, page four then shows the completion icon and a Next button.
     */
    @Test
    public void tabletWizardWantsAGmailAddressThenPlaysTheCompletion() throws Exception {
        TabletIntroThreeActivity three = Robolectric.buildActivity(TabletIntroThreeActivity.class).setup().get();
        ((EditText) three.findViewById(R.id.intro_google_username_box_id)).setText("alice");
        three.findViewById(R.id.next_id).performClick();
        assertEquals(context.getString(R.string.missing_domain_jingle), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(three).getNextStartedActivity());

        computer("pc1", "Office PC", "00:11:22:33:44:55");
        storeAccount("alice@gmail.com", "secret");
        ActivityController<TabletIntroFourActivity> page = Robolectric.buildActivity(TabletIntroFourActivity.class).setup();
        TabletIntroFourActivity four = page.get();
        TestSupport.idleUntil(JingleWrapper.getInstance()::isLoggedIn, 10000);
        page.pause().resume(); // the screen turned off and on while waiting: presence still reaches it
        // presence starts the fade-out; the sandbox draws no frames, so the test runs its clock
        android.view.View progress = four.findViewById(R.id.autodiscovery_progress_text);
        // Kept so the wait below can tell when presence has replaced the fade-in with another
        // animation.
        android.view.animation.Animation fadeIn = progress.getAnimation();
        TestSupport.startDiscovery();
        TestSupport.idleUntil(() -> progress.getAnimation() != fadeIn, 10000);
        // Two steps of the animation clock, at now and 1000 ms later, are expected to carry the
        // fade-out to its end so its completion shows.
        long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        progress.getAnimation().getTransformation(now, new android.view.animation.Transformation());
        progress.getAnimation().getTransformation(now + 1000, new android.view.animation.Transformation());
        assertEquals(android.view.View.VISIBLE, four.findViewById(R.id.wizard_icon_complete).getVisibility());
        assertEquals(context.getString(R.string.next), ((android.widget.Button) four.findViewById(R.id.skip_install_btn)).getText().toString());
    }

    /**
     * Two companions give four automatic entries. After one leaves, only its entries go offline
     * and move behind the online ones. When it returns under a new resource, the address and
     * status follow the companion, while the user's name and OS choice stay.
     */
    @Test
    public void discoveredComputersAreListedFirstAndGoOfflineWhenTheirCompanionLeaves() throws Exception {
        Companion first = computer("pc1", "Alpha", "00:00:00:00:00:01");
        computer("pc2", "Beta", "00:00:00:00:00:02");
        TestSupport.signIn(context);
        // each companion offers RDP and VNC: four automatic connections, all online
        TestSupport.idleUntil(() -> ConnectionManager.getConnections(context).size() == 4
                && ConnectionManager.getConnections(context).stream().allMatch(c -> c.isAutomatic() && c.getStatus().equals("online")), 10000);
        // Positions 0 and 3 holding Alpha and Beta show that both of Alpha's entries come before
        // Beta's while all are online.
        assertEquals("Alpha", ConnectionManager.getConnection(context, 0).getName());
        assertEquals("Beta", ConnectionManager.getConnection(context, 3).getName());
        // the user names Alpha's RDP entry and picks an OS for its VNC entry
        String alpha = "00:00:00:00:00:01";
        // Alpha's RDP entry is found by type and MAC, because its order relative to the VNC entry
        // is not fixed here.
        int position = 0;
        while (!ConnectionManager.getConnection(context, position).getType().equals("rdp")
                || !ConnectionManager.getConnection(context, position).getMACAddress().equals(alpha)) {
            position++;
        }
        // The edit screen takes the list position as a string id, plus an edit extra with an empty
        // value.
        Intent edit = new Intent().putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(position))
                .putExtra("com.welletro.pocketcloudfull.cloud.edit", "");
        AutoRdpEditActivity rdp = Robolectric.buildActivity(AutoRdpEditActivity.class, edit).setup().get();
        ((android.widget.TextView) rdp.findViewById(R.id.description_auto)).setText("Office");
        rdp.findViewById(R.id.save_auto).performClick();
        // The VNC entry is changed directly in the memory DAO, looked up by MAC.
        VncConnection vnc = VncDaoFactory.getMemoryDao(context).getByMAC(alpha);
        vnc.setOs(2);
        VncDaoFactory.getMemoryDao(context).save(vnc);

        // Removed from the list so tearDown does not stop it a second time.
        first.stop();
        companions.remove(first);
        // Every offline entry must be Alpha's. Position 3 being offline shows Alpha's entries have
        // moved behind Beta's online ones.
        TestSupport.idleUntil(() -> ConnectionManager.getConnections(context).stream()
                .filter(c -> c.getStatus().equals("offline")).allMatch(c -> c.getMACAddress().equals(alpha))
                && ConnectionManager.getConnection(context, 3).getStatus().equals("offline"), 10000);

        // back under another address: address and status follow the companion, the user's choices stay
        Companion back = computer("pc1b", "Alpha", alpha);
        TestSupport.idleUntil(() -> ConnectionManager.getConnections(context).stream().allMatch(c -> c.getStatus().equals("online")), 10000);
        RdpConnection renamed = RdpDaoFactory.getMemoryDao(context).getByMAC(alpha);
        assertEquals("Office", renamed.getName());
        assertEquals(back.getAddress(), renamed.getAddress());
        assertEquals(2, VncDaoFactory.getMemoryDao(context).getByMAC(alpha).getOs());
    }

    /**
     * Signs in with the stored account, then logs out. The first broadcast carries stop code 0,
     * and logout sends one with stop code -9.
     */
    @Test
    public void safeLoginSignsInWithTheStoredAccountAndLogoutReportsIt() throws Exception {
        storeAccount("alice@gmail.com", "secret");
        new SafeLoginTask(context).execute();
        TestSupport.idleUntil(JingleWrapper.getInstance()::isLoggedIn, 15000);
        assertEquals("alice@gmail.com", JingleWrapper.getInstance().getCurrentUsername());

        // All three arguments are null.
        JingleWrapper.getInstance().logoutJingle(null, null, null);
        TestSupport.idleUntil(() -> !connectionBroadcasts.isEmpty()
                && connectionBroadcasts.get(connectionBroadcasts.size() - 1).getIntExtra(Aux.JINGLE_STOP_CODE, 0) == -9, 10000);
        assertTrue(JingleWrapper.getInstance().isLoggedOut());
        assertEquals(0, connectionBroadcasts.get(0).getIntExtra(Aux.JINGLE_STOP_CODE, -1));
    }

    /**
     * A failed login sends stop code -1 with the failure title and stores no user name. A later
     * successful sign-in stores the password encrypted.
     */
    @Test
    public void givenAccountIsStoredOnlyAfterASuccessfulSignIn() throws Exception {
        JingleWrapper.getInstance().login("alice@gmail.com", "nope", context, null, null, null);
        TestSupport.idleUntil(() -> !connectionBroadcasts.isEmpty(), 10000);
        assertEquals(-1, connectionBroadcasts.get(0).getIntExtra(Aux.JINGLE_STOP_CODE, 0));
        assertEquals(R.string.jingle_login_failed_t, connectionBroadcasts.get(0).getIntExtra(Aux.JINGLE_MESSAGE_TITLE, 0));
        assertEquals(null, CommonDb.getKeyValueString(context, CommonDb.GOOGLE_USERNAME));

        TestSupport.signIn(context);
        assertEquals("secret", Crypto.decrypt(CommonDb.getKeyValueString(context, CommonDb.GOOGLE_PASSWORD)));
        assertFalse(JingleWrapper.getInstance().isLoggedOut());
    }
}
