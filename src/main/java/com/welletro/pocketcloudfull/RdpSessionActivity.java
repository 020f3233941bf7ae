/*
 * Starts an RDP session for the connection the base class finds from the list position. It turns
 * the stored settings into named credentials, counts the connect as discovered (nat) or manual
 * (direct), and then calls connect with the resolution and keyboard layout.
 */
package com.welletro.pocketcloudfull;

import android.os.Bundle;

import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.session.AbstractSessionActivity;
import com.welletro.pocketcloudfull.stats.Counters;

/**
 * An RDP session with the manual or discovered connection at list position cloud.id.
 */
public class RdpSessionActivity extends AbstractSessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class resolves the connection after super.onCreate, so this must come after
        // that call. The cast expects the row to be an RDP entry.
        RdpConnection connection = ((RdpConnectionListAdapter) getListConnection()).getConnection();
        addCredential("host", connection.getAddress());
        // A null or empty port falls back to 3389; other values are passed through unchecked.
        addCredential("port", connection.getPort() == null || connection.getPort().length() == 0 ? "3389" : connection.getPort());
        addCredential("user", connection.getUser());
        addCredential("password", connection.getPassword());
        addCredential("domain", connection.getDomain());
        // Console and NLA are stored as 0 or 1 and passed on as the strings "0" or "1".
        addCredential("console", String.valueOf(connection.getConsole()));
        addCredential("nla", String.valueOf(connection.getNla()));
        addCredential("gateway", connection.getTsgw_address());
        Counters.increment("rdp.connections.connect" + (connection.isAutomatic() ? ".nat" : ".direct"));
        connect("rdp", connection.getResolution(), connection.getKbLayout());
    }
}
