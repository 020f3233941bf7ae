/*
 * Opens the session screens for RDP, VNC and view connections and checks what each one hands the
 * engine, read back as text through the private engineLog method. Every session starts from a
 * connection saved through its DAO factory, with its position passed as a string extra. The RDP
 * test follows key presses down to scancode lines and the disconnect on destroy. The VNC test goes
 * through the password prompt, and the view test checks the cached connection. The last test
 * drives KeyboardPressed and VncUtilities with no session screen at all.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.keyboard.KeyboardPressed;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.session.AbstractSessionActivity;
import com.welletro.pocketcloudfull.view.ViewConnection;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.VncUtilities;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
    }

    /** What the libwyse engine was handed. */
    private static String engine(AbstractSessionActivity session) {
        try {
            // engineLog is private, so it is reached by reflection. Any reflection failure becomes
            // an AssertionError that carries its cause, failing the test.
            Method log = AbstractSessionActivity.class.getDeclaredMethod("engineLog");
            log.setAccessible(true);
            return (String) log.invoke(session);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends AbstractSessionActivity> ActivityController<T> session(Class<T> type, int position) {
        Intent intent = new Intent();
        intent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(position));
        // setup() runs the activity through create, start and resume, so the session has already
        // acted on its connection when the controller returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static KeyEvent key(int code, int meta) {
        // A key-down event with the given key and meta state, a repeat count of 0 and both times
        // set to 0.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta);
    }

    @Test
    public void rdpSessionGetsItsConnectionSettingsAndShiftedKeys() throws Exception {
        RdpConnection rdp = RdpDaoFactory.getDefaultDao(context).newImpl();
        rdp.setAddress("10.0.0.5");
        rdp.setUser("bob");
        rdp.setPassword("pw");
        rdp.setDomain("CORP");
        rdp.setResolution(2);
        rdp.setKbLayout(1031);
        rdp.setConsole(1);
        rdp.setNla(1);
        rdp.setTsgw_address("gw.example.com");
        RdpDaoFactory.getDefaultDao(context).save(rdp);
        CommonDb.setKeyValueInt(context, CommonDb.SOUND_QUALITY, 50);
        ActivityController<RdpSessionActivity> controller = session(RdpSessionActivity.class, 0);
        RdpSessionActivity activity = controller.get();
        // Worked values: resolution 2 comes out as size=1024x768, and the port is 3389 although
        // none was set. sound=50 is the SOUND_QUALITY value written to CommonDb just before.
        assertEquals("connect rdp host=10.0.0.5 port=3389 user=bob password=pw domain=CORP size=1024x768 kb=1031 settings=0,0,0,0,0,1,1 sound=50 certs=0 tp_compact=1"
                + " console=1 nla=1 gateway=gw.example.com\n",
                engine(activity));

        // A shifted A is sent as 42 down, 30 down, 30 up and then 42 up, so the shift press wraps
        // the letter.
        activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
        assertTrue(engine(activity).endsWith("scancode down 42\nscancode down 30\nscancode up 30\nscancode up 42\n"));
        // META_SHIFT_ON alone, with no left or right flag, still gets the same 42 wrapper around
        // 16.
        activity.onKeyDown(KeyEvent.KEYCODE_Q, key(KeyEvent.KEYCODE_Q, KeyEvent.META_SHIFT_ON)); // as on-screen keyboards send
        assertTrue(engine(activity).endsWith("scancode down 42\nscancode down 16\nscancode up 16\nscancode up 42\n"));
        // Back finishes the activity. The disconnect line is checked only after pause, stop and
        // destroy, and the assertion message prints the whole log if that line is missing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, 0));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(engine(activity), engine(activity).endsWith("disconnect\n"));
    }

    @Test
    public void vncWithoutPasswordAsksFirstAndCancelEndsTheScreen() throws Exception {
        VncConnection vnc = VncDaoFactory.getDefaultDao(context).newImpl();
        vnc.setHost("10.0.0.6");
        vnc.setPort("5901");
        VncDaoFactory.getDefaultDao(context).save(vnc);
        VncSessionActivity activity = session(VncSessionActivity.class, 0).get();
        // With no stored password nothing reaches the engine until the prompt is answered.
        assertEquals("", engine(activity));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.vnc_password_box)).setText(" typed ");
        // The typed text is trimmed before use, and the test waits up to 5000 ms for the connect
        // line to appear.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> engine(activity).startsWith("connect vnc host=10.0.0.6 port=5901 user= password=typed"), 5000);

        // An unshifted a, the left arrow and tab each give a down and up pair, with the VNC codes
        // 97, 65361 and 65289 in turn.
        activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.KEYCODE_DPAD_LEFT, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_TAB, key(KeyEvent.KEYCODE_TAB, 0));
        assertTrue(engine(activity).endsWith("key down 97\nkey up 97\nkey down 65361\nkey up 65361\nkey down 65289\nkey up 65289\n"));

        // A second session on the same connection shows a new prompt, and cancelling it finishes
        // the screen.
        VncSessionActivity cancelled = session(VncSessionActivity.class, 0).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(cancelled::isFinishing, 5000);
    }

    @Test
    public void viewSessionUsesTheViewAccountAndIsCached() throws Exception {
        ViewConnection view = ViewDaoFactory.getDefaultDao(context).newImpl();
        view.setViewserver("view.example.com");
        view.setViewuser("carol");
        view.setViewpassword("pw");
        view.setViewdomain("CORP");
        // Resolution 1 gives size=800x600 and the port defaults to 443. Opening the session also
        // leaves this connection cached in ConnectionManager.
        view.setResolution(1);
        ViewDaoFactory.getDefaultDao(context).save(view);
        ViewConnectActivity activity = session(ViewConnectActivity.class, 0).get();
        assertEquals("view.example.com", ConnectionManager.getCachedViewConnection().getViewserver());
        assertTrue(engine(activity).startsWith("connect view host=view.example.com port=443 user=carol password=pw domain=CORP size=800x600"));
    }

    @Test
    public void discoveredRdpSessionRecordsTheCertificateWhenAccepted() throws Exception {
        TestSupport.discovered(context, "Home", "online");
        // With SSL_CERT_ACCEPT set to 1, the session stores a certificate in the private certs
        // directory. The file name is the remote URI with its slash turned into an underscore,
        // then the port.
        CommonDb.setKeyValueInt(context, CommonDb.SSL_CERT_ACCEPT, 1);
        RdpSessionActivity activity = session(RdpSessionActivity.class, 0).get();
        assertTrue(engine(activity).startsWith("connect rdp host=alice@gmail.com/Home port=3389"));
        assertTrue(new File(context.getDir("certs", Context.MODE_PRIVATE), "alice@gmail.com_Home_3389.cert").isFile());
    }

    @Test
    public void keyRulesPressModifiersAroundTheKeyAndMapVncKeys() {
        final StringBuilder sent = new StringBuilder();
        // This subclass records each scancode call as text instead of sending it. In the expected
        // string, 0 marks a press and 1 a release.
        RdpSessionActivity recorder = new RdpSessionActivity() {
            @Override
            public void handleScancode(int upOrDown, int scancode) {
                sent.append(upOrDown).append(':').append(scancode).append(' ');
            }
        };
        // With the left shift and right control flags set, both modifiers are pressed before
        // scancode 30 and released after it, each time in the order 42 and then 57373.
        new KeyboardPressed(30, "a", KeyboardPressed.l_shift | KeyboardPressed.r_control).handleKeyPressed(recorder);
        assertEquals("0:42 0:57373 0:30 1:30 1:42 1:57373 ", sent.toString());

        // Scancodes 2 and 11 map to 49 and 48, and 1 and 59 map to 65307 and 65470.
        // keyCodeToVncKey gives 65288 for delete and 0 for a letter. unicodeToVncKey maps a
        // newline to 65293 and returns q as its own code.
        assertEquals(49, VncUtilities.scanCodeToVncKey(2));
        assertEquals(48, VncUtilities.scanCodeToVncKey(11));
        assertEquals(65307, VncUtilities.scanCodeToVncKey(1));
        assertEquals(65470, VncUtilities.scanCodeToVncKey(59));
        assertEquals(65288, VncUtilities.keyCodeToVncKey(KeyEvent.KEYCODE_DEL));
        assertEquals(0, VncUtilities.keyCodeToVncKey(KeyEvent.KEYCODE_A));
        assertEquals(65293, VncUtilities.unicodeToVncKey('\n'));
        assertEquals('q', VncUtilities.unicodeToVncKey('q'));
    }
}
