package com.welletro.pocketcloudfull.vnc.data.memory;

import com.welletro.pocketcloudfull.vnc.data.sqlite.VncConnectionSQLiteImpl;

/**
 * A discovered VNC computer as VncDaoMemoryImpl stores it: automatic, offline until its companion
 * reports.
 */
public class VncConnectionMemoryImpl extends VncConnectionSQLiteImpl {
    public VncConnectionMemoryImpl() {
        setStatus("offline");
    }

    @Override
    public boolean isAutomatic() {
        return true;
    }
}
