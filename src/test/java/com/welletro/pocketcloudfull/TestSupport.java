package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welletro.pocketcloudfull.fileoperations.ActiveFileQueue;
import com.welletro.pocketcloudfull.fileoperations.FileSystem;
import com.welletro.pocketcloudfull.fragments.ComputersLeft;
import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.secure.Crypto;
import com.welletro.pocketcloudfull.services.AutoDiscovery;
import com.welletro.pocketcloudfull.stats.StatsFacade;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import companion.Companion;

/**
 * Test helpers: a fresh app state for each test (the app's singletons outlive a Robolectric test),
 * the chat stand-in and companions, and waiting on the main looper.
 */
public class TestSupport {
    private static boolean prosodyStarted = false;

    static Context reset() throws Exception {
        JingleWrapper old = JingleWrapper.getInstance();
        if (!old.isLoggedOut()) {
            old.logoutJingle(null, null, null);
            idleUntil(old::isLoggedOut, 5000);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("jingle-")) { // its last database writes
                thread.join(10000);
            }
        }
        for (Object[] field : new Object[][] { { JingleWrapper.class, "INSTANCE" }, { DatabaseManager.class, "INSTANCE" },
                { RdpDaoFactory.class, "memoryDao" }, { VncDaoFactory.class, "memoryDao" }, { Crypto.class, "INSTANCE" },
                { FileSystem.class, "INSTANCE" }, { ActiveFileQueue.class, "INSTANCE" }, { ComputersLeft.class, "LastSelectedConnectionType" } }) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        StatsFacade.initialized = false;
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.SERIAL_EXECUTOR);
        Aux.ICON_TABLE.clear();
        Aux.ANDROID_DEVICE_TYPE = 1;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance(context);
        JingleWrapper.getInstance().setContext(context);
        CommonDb.setKeyValueString(context, JingleWrapper.SERVER_HOST, "127.0.0.1");
        CommonDb.setKeyValueString(context, JingleWrapper.SERVER_PORT, "15222");
        ConnectionManager.getConnections(context); // the stores' schemas, as the first start makes them
        return context;
    }

    /**
     * The sandbox's clock runs a task's SystemClock.sleep at once, so a task that polls for the
     * sign-in would give up before the server answers. This runs each task after the sign-in
     * (or ten real seconds), as the polling would on a device.
     */
    static void deviceTimeForTasks() {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (!JingleWrapper.getInstance().isLoggedIn() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            task.run();
        }).start());
    }

    /** A context-menu item as the list hands it on for the row at position. */
    static android.view.MenuItem menuItem(int id, final int position) {
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** A discovered computer as AutoDiscovery stores it. */
    static void discovered(Context context, String name, String status) throws Exception {
        com.welletro.pocketcloudfull.rdp.RdpConnection rdp = RdpDaoFactory.getMemoryDao(context).newImpl();
        rdp.setName(name);
        rdp.setAddress("alice@gmail.com/" + name);
        rdp.setMACAddress(name);
        rdp.setStatus(status);
        RdpDaoFactory.getMemoryDao(context).save(rdp);
    }

    /** A manual RDP and VNC connection, saved through the default stores. */
    static void manual(Context context, String rdpName, String vncName) throws Exception {
        com.welletro.pocketcloudfull.rdp.RdpConnection rdp = RdpDaoFactory.getDefaultDao(context).newImpl();
        rdp.setName(rdpName);
        rdp.setAddress("10.0.0.5");
        rdp.setUser("bob");
        rdp.setPassword("rdp-secret");
        RdpDaoFactory.getDefaultDao(context).save(rdp);
        Thread.sleep(5);
        com.welletro.pocketcloudfull.vnc.VncConnection vnc = VncDaoFactory.getDefaultDao(context).newImpl();
        vnc.setName(vncName);
        vnc.setHost("10.0.0.6");
        vnc.setPassword("vnc-secret");
        VncDaoFactory.getDefaultDao(context).save(vnc);
    }

    /** Idles the main looper until the condition holds, failing after the time given. */
    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean met;
            try {
                met = condition.getAsBoolean();
            } catch (RuntimeException e) { // a list read while a worker fills it
                met = false;
            }
            if (met) {
                return;
            }
            assertTrue("condition not met in " + millis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the chat stand-in once for the test run. */
    static synchronized void prosody() throws Exception {
        if (!prosodyStarted) {
            Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
            assertTrue("prosody stand-in did not start", p.waitFor() == 0);
            prosodyStarted = true;
        }
    }

    static Companion companion(String resource, String name, String mac, File folder, String printers) throws Exception {
        prosody();
        return new Companion("server=127.0.0.1", "port=15222", "user=alice@gmail.com", "password=secret", "resource=" + resource,
                "name=" + name, "mac=" + mac, "rdp=3389", "vnc=5900", "os=0", "folder=" + folder, "printers=" + printers).start();
    }

    /** Signs in as alice and plays the system's part of starting AutoDiscovery. */
    static void signIn(Context context) throws Exception {
        prosody();
        JingleWrapper.getInstance().login("alice@gmail.com", "secret", context, null, null, null);
        idleUntil(JingleWrapper.getInstance()::isLoggedIn, 10000);
        startDiscovery();
    }

    static void startDiscovery() throws Exception {
        Intent service;
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 5000);
        service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AutoDiscovery.class, service).create().startCommand(0, 1);
    }
}
