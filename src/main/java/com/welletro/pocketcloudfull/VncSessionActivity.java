package com.welletro.pocketcloudfull;

import android.os.Bundle;
import android.view.KeyEvent;

import com.welletro.pocketcloudfull.dialogs.PasswordPromptDialog;
import com.welletro.pocketcloudfull.helper.StringUtils;
import com.welletro.pocketcloudfull.keyboard.KeyboardPressed;
import com.welletro.pocketcloudfull.session.AbstractSessionActivity;
import com.welletro.pocketcloudfull.stats.Counters;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.VncConnectionListAdapter;
import com.welletro.pocketcloudfull.vnc.VncUtilities;

/**
 * A VNC session. Without a stored password the user is asked first; keys go to the engine as VNC
 * key symbols.
 */
public class VncSessionActivity extends AbstractSessionActivity {

    private final Runnable connectNow = new Runnable() {
        public void run() {
            connect("vnc", -1, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VncConnection connection = ((VncConnectionListAdapter) getListConnection()).getConnection();
        addCredential("host", connection.getHost());
        addCredential("port", connection.getPort() == null || connection.getPort().length() == 0 ? "5900" : connection.getPort());
        Counters.increment("vnc.connections.connect" + (connection.isAutomatic() ? ".nat" : ".direct"));
        if (StringUtils.isNotEmptyOrNull(connection.getPassword())) {
            addCredential("password", connection.getPassword());
            connectNow.run();
        } else {
            new PasswordPromptDialog(this, R.string.vnc_password, connectNow).show();
        }
    }

    /** Scancodes (the modifiers) become VNC key symbols; 0 press is key down. */
    @Override
    public void handleScancode(int upOrDown, int scancode) {
        engineKey(upOrDown == 0 ? 1 : 0, VncUtilities.scanCodeToVncKey(scancode));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int unicode = event.getUnicodeChar();
        int keysym = unicode != 0 ? VncUtilities.unicodeToVncKey(unicode) : VncUtilities.keyCodeToVncKey(keyCode);
        // A control character (Tab, Enter) goes as its key's symbol where the key has a scancode.
        if (unicode > 0 && unicode < 32 && scancodeFor(keyCode) != 0) {
            keysym = VncUtilities.scanCodeToVncKey(scancodeFor(keyCode));
        }
        if (keyCode == KeyEvent.KEYCODE_BACK || keysym == 0) {
            return super.onKeyDown(keyCode, event);
        }
        // The character already carries shift; control and alt are pressed around it.
        int mod = modifiersOf(event) & ~(KeyboardPressed.l_shift | KeyboardPressed.r_shift);
        KeyboardPressed modifiers = new KeyboardPressed(0, null, mod);
        if (modifiers.L_Control_pressed()) handleScancode(0, 29);
        if (modifiers.L_Alt_pressed()) handleScancode(0, 56);
        engineKey(1, keysym);
        engineKey(0, keysym);
        if (modifiers.L_Alt_pressed()) handleScancode(1, 56);
        if (modifiers.L_Control_pressed()) handleScancode(1, 29);
        return true;
    }
}
