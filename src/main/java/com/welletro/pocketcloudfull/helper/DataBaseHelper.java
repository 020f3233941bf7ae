/*
 * Runs bulk operations over the in-memory RDP and VNC connection stores returned by their DAO
 * factories, and clears the stored Google credentials. The writer methods synchronize on one
 * static lock so their updates do not interleave; the two URI readers take no lock. Errors are
 * logged and not rethrown, so callers get partial results or partial updates rather than an
 * exception.
 */
package com.welletro.pocketcloudfull.helper;

import android.content.Context;

import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;
import com.welletro.pocketcloudfull.vnc.data.memory.VncDaoMemoryImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper {
    
    /**
     * Monitor held by the three writer methods of this class.
     */
    static Object lock = new Object();
    
    public static void clearCredentials(Context con) {
        synchronized (lock) {
            // Both Google keys are overwritten with null through CommonDb rather than removed; the
            // username is written first.
            CommonDb.setKeyValueString(con, CommonDb.GOOGLE_USERNAME, null);
            CommonDb.setKeyValueString(con, CommonDb.GOOGLE_PASSWORD, null);
        }
    }
 
    /**
     * VNC hosts are added before RDP addresses. Each store has its own try, so if one fails the
     * other's entries are still returned.
     */
    public static List<String> getAllUris(Context context) {
        List<String> uris = new ArrayList<String>();
        
        try {
            VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(context);
            for (VncConnection con : vncDao.getAll()) {
                uris.add(con.getHost());
            }  
        } catch (Exception e) {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        
        try {
	        RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(context);
	        for (RdpConnection con : rdpDao.getAll()) {
                    uris.add(con.getAddress());
	        }
        } catch (Exception e) {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        
        return uris;
    }
    
    public static List<String> getAllOnlineUris(Context context) {
        List<String> uris = new ArrayList<String>();
        
        try {
            VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(context);
            for (VncConnection con : vncDao.getAll()) {
                // Matches the status "online" exactly, whereas the merged sort in
                // ConnectionManager also treats statuses containing "connected" as online. A null
                // status throws and ends that store's loop, keeping the entries added so far.
                if (con.getStatus().equals("online"))
                    uris.add(con.getHost());
            }  
        } catch (Exception e) {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
  
        try {
            RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(context);
            for (RdpConnection con : rdpDao.getAll()) {
                if (con.getStatus().equals("online"))
                    uris.add(con.getAddress());
            }
        } catch (Exception e) {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        
        return uris;
    }
    
    public static void clearAllAutoDeskConnections(Context con) {
        synchronized (lock) {
            try {
	        	// RDP is cleared first; because both calls share one try, a failure there leaves
	        	// the VNC store untouched.
	        	RdpDaoFactory.getMemoryDao(con).deleteAll();
	        	VncDaoFactory.getMemoryDao(con).deleteAll();
            } catch (Exception e) {
            	LogWrapper.e(e.getMessage());
            }
        }
    }
    
    public static void setOfflineAllComputers(Context con) {
        synchronized (lock) {
            // Set the status of the computer(vnc/rdp) to offline
            try {
        	RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(con);
                for (RdpConnection con_rdp : rdpDao.getAll()) {
                    // Each changed connection is saved back through its DAO; a failure in the RDP
                    // loop skips the whole VNC loop.
                    con_rdp.setStatus("offline");
                    rdpDao.save(con_rdp);
                }
                VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(con);
                for (VncConnection con_vnc : vncDao.getAll()) {
                    con_vnc.setStatus("offline");
                    vncDao.save(con_vnc);         
                }  
            } catch (Exception e) { 
        	LogWrapper.e(e.getMessage());
            }
        }
    }

}
