package com.welletro.pocketcloudfull.rdp.data;

import com.welletro.pocketcloudfull.rdp.RdpConnection;

import java.util.List;

/**
 * Storage for RDP connections; newImpl gives an unsaved connection (id -1) that save inserts.
 */
public interface RdpDao {
    public RdpConnection newImpl();
    public void save(RdpConnection conn);
    public List<RdpConnection> getAll();
    public RdpConnection getById(String id);
    public void delete(RdpConnection delete);
    public void deleteAll();
}
