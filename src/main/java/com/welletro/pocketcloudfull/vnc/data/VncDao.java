package com.welletro.pocketcloudfull.vnc.data;

import com.welletro.pocketcloudfull.vnc.VncConnection;

import java.util.List;

/**
 * Storage for VNC connections; newImpl gives an unsaved connection (id -1) that save inserts.
 */
public interface VncDao {
    public VncConnection newImpl();
    public void save(VncConnection conn);
    public List<VncConnection> getAll();
    public VncConnection getById(String id);
    public void delete(VncConnection delete);
    public void deleteAll();
}
