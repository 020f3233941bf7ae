/*
 * A sticky service registers itself as JingleWrapper's presence handler while it exists and clears
 * that registration on destroy. Each presence event is parsed and written into the in-memory RDP
 * and VNC stores. The ACTION_PRESENCE broadcast then tells listeners to reread them. Any parse or
 * store failure is logged and skips the broadcast.
 */
package com.welletro.pocketcloudfull.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.memory.VncDaoMemoryImpl;

import org.json.JSONObject;

/**
 * Turns the presence of the companion programs into automatic connections. A companion announces
 * {"name", "mac", "rdp", "vnc", "os"} in its presence status; a computer offering RDP and/or VNC is
 * saved (found by MAC, else added, taking name and OS from the presence) with its full chat address
 * as host, and turns offline when its companion leaves. Each change ends with the presence broadcast.
 */
public class AutoDiscovery extends Service implements JingleWrapper.PresenceHandler {
    /**
     * A bare Binder; onBind hands it out without any service-specific interface.
     */
    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        JingleWrapper.getInstance().setPresenceHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance registers the handler again in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        JingleWrapper.getInstance().setPresenceHandler(null);
        super.onDestroy();
    }

    @Override
    public void onPresence(String fullJid, boolean available, String status) {
        try {
            RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(this);
            VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(this);
            if (available) {
                JSONObject computer = new JSONObject(status);
                // mac is the only required key: without it getString throws, and the event is
                // logged with nothing saved or broadcast. A missing rdp or vnc reads as 0, so that
                // protocol is skipped.
                String mac = computer.getString("mac");
                if (computer.optInt("rdp") > 0) {
                    RdpConnection rdp = rdpDao.getByMAC(mac);
                    if (rdp == null) {
                        rdp = rdpDao.newImpl();
                        // The name, and for VNC the OS, are taken only when the entry is new; a
                        // MAC already stored keeps its stored name.
                        rdp.setName(computer.optString("name", null));
                    }
                    rdp.setAddress(fullJid);
                    rdp.setMACAddress(mac);
                    // The offered number becomes the port text, e.g. "rdp": 3389 stores "3389".
                    rdp.setPort(String.valueOf(computer.optInt("rdp")));
                    rdp.setStatus("online");
                    rdpDao.save(rdp);
                }
                if (computer.optInt("vnc") > 0) {
                    VncConnection vnc = vncDao.getByMAC(mac);
                    if (vnc == null) {
                        vnc = vncDao.newImpl();
                        vnc.setName(computer.optString("name", null));
                        vnc.setOs(computer.optInt("os"));
                    }
                    vnc.setHost(fullJid);
                    vnc.setMACAddress(mac);
                    vnc.setPort(String.valueOf(computer.optInt("vnc")));
                    vnc.setStatus("online");
                    vncDao.save(vnc);
                }
            } else {
                // Offline entries are found by host, so this only matches when the full JID equals
                // the one stored when the computer came online; the status text is not parsed in
                // this branch.
                RdpConnection rdp = rdpDao.getByHost(fullJid);
                if (rdp != null) {
                    rdp.setStatus("offline");
                    rdpDao.save(rdp);
                }
                VncConnection vnc = vncDao.getByHost(fullJid);
                if (vnc != null) {
                    vnc.setStatus("offline");
                    vncDao.save(vnc);
                }
            }
        } catch (Exception e) {
            LogWrapper.e("Presence of " + fullJid + " not understood: " + e.getMessage());
            return;
        }
        // Sent after every understood event, even when no entry matched or changed.
        sendBroadcast(new Intent(JingleWrapper.ACTION_PRESENCE));
    }
}
