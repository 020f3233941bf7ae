/*
 * Hosts a remote session whose protocol and drawing run in the native library loaded when the
 * class is first used. Subclasses fill a string credential map; connect then merges it with
 * settings from DatabaseManager and CommonDb and turns them into native arguments. It either shows
 * a black bitmap of the chosen size or finishes at once when the engine refuses. Key presses are
 * mapped from Android key codes to PC scancodes and modifier flags and handed to KeyboardPressed.
 * Destroying the screen always disconnects the engine, whether or not a session started.
 */
package com.welletro.pocketcloudfull.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.welletro.pocketcloudfull.Connection;
import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.keyboard.KeyboardPressed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The session screen. A subclass reads the connection at list position cloud.id, gathers its
 * credentials with addCredential and calls connect; the session engine (libwyse) gets them with
 * the stored session settings and draws the remote screen. Keys go to the engine as scancodes,
 * pressed (0) and released (1). Back ends the engine and the screen.
 */
public abstract class AbstractSessionActivity extends Activity {
    static {
        // Runs once when the class loads; if libwyse is missing, an UnsatisfiedLinkError is thrown
        // before any screen opens.
        System.loadLibrary("wyse");
    }

    /** The R.array.resolutions positions; the last one is the device's own screen. */
    private static final int[][] RESOLUTIONS = { { 640, 480 }, { 800, 600 }, { 1024, 768 }, { 1280, 720 }, { 1280, 800 }, { 1920, 1080 } };

    /**
     * Keys are stored as given: adding a key twice keeps the last value, and unknown keys read as
     * null.
     */
    private final Map<String, String> credentials = new HashMap<String, String>();
    private Handler handler;
    private ImageView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.session);
        screen = (ImageView) findViewById(R.id.session_screen);
        // Created on the thread running onCreate, so work posted through getHandler runs on the UI
        // thread; getHandler returns null before this point.
        handler = new Handler();
    }

    public Handler getHandler() {
        return handler;
    }

    public void addCredential(String key, String value) {
        credentials.put(key, value);
    }

    protected String getCredential(String key) {
        return credentials.get(key);
    }

    /** The connection at the list position the intent names. */
    protected Connection getListConnection() {
        String cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.id");
        // The extra holds the list position as text; a missing or non-numeric extra makes parseInt
        // throw NumberFormatException.
        return ConnectionManager.getConnection(getApplicationContext(), Integer.parseInt(cloudId));
    }

    /** 0 press, 1 release. */
    public void handleScancode(int upOrDown, int scancode) {
        engineScancode(upOrDown, scancode);
    }

    /**
     * Hands the gathered credentials ("host", "port", "user", "password", "domain", and for RDP
     * "console", "nla", "gateway") and the stored session settings to the engine, then shows the
     * remote screen.
     */
    protected void connect(String protocol, int resolution, int kbLayout) {
        Context context = getApplicationContext();
        DatabaseManager db = DatabaseManager.getInstance(context);
        // The database is opened only to read the settings and is closed before the engine is
        // called.
        db.openDB();
        ArrayList<Integer> settings = db.getSettings();
        db.closeDB();
        // The native call takes a primitive int array, so the boxed list is copied element by
        // element.
        int[] flags = new int[settings.size()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = settings.get(i);
        }
        int[] size = screenSize(resolution);
        // When never stored, sound quality and certificate acceptance default to 0 and TP compact
        // to 1; port, console and nla go through numberCredential.
        boolean connected = engineConnect(protocol, getCredential("host"), numberCredential("port"),
                getCredential("user"), getCredential("password"), getCredential("domain"), size[0], size[1], kbLayout, flags,
                CommonDb.getKeyValueInt(context, CommonDb.SOUND_QUALITY, 0), CommonDb.getKeyValueInt(context, CommonDb.SSL_CERT_ACCEPT, 0),
                CommonDb.getKeyValueInt(context, CommonDb.TP_COMPACT, 1), getDir("certs", MODE_PRIVATE).getAbsolutePath(),
                numberCredential("console"), numberCredential("nla"), getCredential("gateway"));
        LogWrapper.i(protocol + " session to " + getCredential("host") + (connected ? " started" : " refused"));
        if (connected) {
            // The bitmap matches the size sent to the engine, e.g. resolution 2 gives 1024 by 768.
            Bitmap remote = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            remote.eraseColor(Color.BLACK);
            screen.setImageBitmap(remote);
        } else {
            // A refused session closes the screen at once, and onDestroy still calls
            // engineDisconnect.
            finish();
        }
    }

    private int numberCredential(String key) {
        String value = getCredential(key);
        // Absent or empty values become 0; any other text must be a plain integer or parseInt
        // throws.
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    private int[] screenSize(int resolution) {
        // Indexes 0 to 5 come from the table; anything else, such as 6 or -1, uses the display's
        // current pixel size.
        if (resolution >= 0 && resolution < RESOLUTIONS.length) {
            return RESOLUTIONS[resolution];
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /** The PC scancode of an Android key code, 0 for keys with none. */
    protected static int scancodeFor(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Letters map by their position on the rows of a PC keyboard, with dots filling the
            // scancodes between rows: Q at index 0 gives 16, A at 14 gives 30 and M at 34 gives
            // 50.
            String rows = "QWERTYUIOP....ASDFGHJKL.....ZXCVBNM";
            return 16 + rows.indexOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
        }
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits 1 to 9 give scancodes 2 to 10, and 0 follows at 11.
            return 2 + keyCode - KeyEvent.KEYCODE_1;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_0: return 11;
            case KeyEvent.KEYCODE_MINUS: return 12;
            case KeyEvent.KEYCODE_EQUALS: return 13;
            case KeyEvent.KEYCODE_DEL: return 14;
            case KeyEvent.KEYCODE_TAB: return 15;
            case KeyEvent.KEYCODE_ENTER: return 28;
            case KeyEvent.KEYCODE_SEMICOLON: return 39;
            case KeyEvent.KEYCODE_COMMA: return 51;
            case KeyEvent.KEYCODE_PERIOD: return 52;
            case KeyEvent.KEYCODE_SLASH: return 53;
            case KeyEvent.KEYCODE_SPACE: return 57;
            case KeyEvent.KEYCODE_ESCAPE: return 1;
            case KeyEvent.KEYCODE_DPAD_UP: return 72;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 75;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 77;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 80;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 83;
            default: return 0;
        }
    }

    /** The KeyboardPressed modifier flags held in the event. */
    protected static int modifiersOf(KeyEvent event) {
        int meta = event.getMetaState();
        // A modifier bit without a side, as on-screen keyboards send, counts as the left key.
        meta |= (meta & KeyEvent.META_SHIFT_MASK) == KeyEvent.META_SHIFT_ON ? KeyEvent.META_SHIFT_LEFT_ON : 0;
        meta |= (meta & KeyEvent.META_ALT_MASK) == KeyEvent.META_ALT_ON ? KeyEvent.META_ALT_LEFT_ON : 0;
        meta |= (meta & KeyEvent.META_CTRL_MASK) == KeyEvent.META_CTRL_ON ? KeyEvent.META_CTRL_LEFT_ON : 0;
        // From here only sided bits count. A meta state of only META_SHIFT_ON gained
        // META_SHIFT_LEFT_ON above and yields l_shift, while META_SHIFT_ON with
        // META_SHIFT_RIGHT_ON yields only r_shift.
        int mod = KeyboardPressed.flagAllOff;
        mod |= (meta & KeyEvent.META_SHIFT_LEFT_ON) != 0 ? KeyboardPressed.l_shift : 0;
        mod |= (meta & KeyEvent.META_SHIFT_RIGHT_ON) != 0 ? KeyboardPressed.r_shift : 0;
        mod |= (meta & KeyEvent.META_ALT_LEFT_ON) != 0 ? KeyboardPressed.l_alt : 0;
        mod |= (meta & KeyEvent.META_ALT_RIGHT_ON) != 0 ? KeyboardPressed.r_alt : 0;
        mod |= (meta & KeyEvent.META_CTRL_LEFT_ON) != 0 ? KeyboardPressed.l_control : 0;
        mod |= (meta & KeyEvent.META_CTRL_RIGHT_ON) != 0 ? KeyboardPressed.r_control : 0;
        return mod;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the remote computer; finishing leads to onDestroy, which ends the
        // engine.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        int scancode = scancodeFor(keyCode);
        if (scancode == 0) {
            // Keys with no scancode keep the platform's default handling.
            return super.onKeyDown(keyCode, event);
        }
        new KeyboardPressed(scancode, null, modifiersOf(event)).handleKeyPressed(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        engineDisconnect();
        super.onDestroy();
    }

    // The session engine in libwyse.
    protected native boolean engineConnect(String protocol, String host, int port, String user, String password, String domain,
            int width, int height, int kbLayout, int[] settings, int sound, int acceptCerts, int tpCompact, String certDir,
            int console, int nla, String gateway);
    protected native void engineScancode(int upOrDown, int scancode);
    protected native void engineKey(int down, int keysym);
    protected native boolean engineIsConnected();
    protected native void engineDisconnect();
    /** What the engine was handed since it connected, one call a line. */
    protected native String engineLog();
}
