package com.welletro.pocketcloudfull;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Process-wide values shared by the screens. MainActivity fills the device type and the storage
 * flags at start.
 */
public class Aux {
    /** The settings row, read by DatabaseManager.getSettings(). */
    public static ArrayList<Integer> settings = new ArrayList<Integer>();
    public static long settings_id = 1;

    /** 0 tablet, 1 phone. */
    public static int ANDROID_DEVICE_TYPE = 1;

    /** In the order of the connection prompts' cases: 0 View, 1 RDP, 2 VNC. */
    public static final String[] connectionTypes = { "View", "RDP", "VNC" };
    /** Stored as the VNC connection's os, by position. */
    public static final String[] operatingSystems = { "Windows", "Mac OS X", "Linux" };

    public static int FILE_BROWSER = 1;
    public static int AETHER_VIRTUAL_CHANNEL = 1;
    public static boolean EXTERNALSTORAGEAVAILABE = false;
    public static boolean EXTERNALSTORAGEWRITABLE = false;

    /** Remote file icons by icon id. */
    public static final Map<String, Bitmap> ICON_TABLE = new Hashtable<String, Bitmap>();

    // intent extras
    public static final String JINGLE_STOP_CODE = "com.welletro.pocketcloudfull.JINGLE_STOP_CODE";
    public static final String JINGLE_MESSAGE = "com.welletro.pocketcloudfull.JINGLE_MESSAGE";
    public static final String JINGLE_MESSAGE_TITLE = "com.welletro.pocketcloudfull.JINGLE_MESSAGE_TITLE";
    public static final String JINGE_REMOTE_MACHINE_URI = "com.welletro.pocketcloudfull.JINGLE_REMOTE_MACHINE_URI";
}
