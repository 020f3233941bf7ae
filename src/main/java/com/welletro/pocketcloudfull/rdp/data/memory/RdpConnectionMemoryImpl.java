package com.welletro.pocketcloudfull.rdp.data.memory;

import com.welletro.pocketcloudfull.rdp.data.sqlite.RdpConnectionSQLiteImpl;

/**
 * A discovered RDP computer as RdpDaoMemoryImpl stores it: automatic, offline until its companion
 * reports.
 */
public class RdpConnectionMemoryImpl extends RdpConnectionSQLiteImpl {
    public RdpConnectionMemoryImpl() {
        setStatus("offline");
    }

    @Override
    public boolean isAutomatic() {
        return true;
    }
}
