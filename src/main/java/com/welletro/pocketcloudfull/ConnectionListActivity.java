/*
 * Shows the phone's list of computers and starts the right screen for the chosen one.
 * fillConnections reloads the list from ConnectionManager on every resume and on every presence
 * broadcast, so rows follow discovered computers going online or offline. Every action passes the
 * row's list position as the cloud.id string extra, and the started screen uses it to look the
 * connection up again through ConnectionManager. The list must therefore keep the same order
 * between this screen and the one it starts.
 */
package com.welletro.pocketcloudfull;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfull.dialogs.ManualConnectionDialog;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.vnc.VncConnectionListAdapter;

import java.util.List;

/**
 * The phone's list of computers, in ConnectionManager's order with group headers. A tap connects;
 * the context menu connects, edits, deletes or browses the files of an online discovered computer.
 */
public class ConnectionListActivity extends ListActivity {
    /**
     * Item ids for the context menu; onContextItemSelected switches on them, so each must stay
     * distinct.
     */
    private static final int MENU_CONNECT = 1, MENU_EDIT = 2, MENU_DELETE = 3, MENU_BROWSE = 4;

    /**
     * Replaced on each fillConnections; positions from the list view and the context menu index
     * into it.
     */
    private List<Connection> connections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_list);
        // Without this registration a long press opens no menu and onCreateContextMenu is never
        // called.
        registerForContextMenu(getListView());
        findViewById(R.id.add_connection_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ManualConnectionDialog(ConnectionListActivity.this).show();
            }
        });
        // Registered here and unregistered in onDestroy, so the list also refreshes while the
        // screen is stopped but not yet destroyed.
        registerReceiver(presenceReceiver, new IntentFilter(JingleWrapper.ACTION_PRESENCE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up computers added, edited or deleted on the screens this
        // one started.
        fillConnections();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(presenceReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fillConnections();
        }
    };

    private void fillConnections() {
        // A new adapter on each call instead of changing the old one, because the adapter holds
        // the list reference passed to it at construction.
        connections = ConnectionManager.getConnections(getApplicationContext());
        setListAdapter(new RowAdapter());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The activity name depends on both the protocol and whether the computer was discovered
        // or entered by hand.
        startConnection(position, ConnectionManager.getConnectActivityName(connections.get(position).getType(),
                connections.get(position).isAutomatic()));
    }

    /** Starts the screen for the computer at position; an offline discovered one only gets the message. */
    private void startConnection(int position, String activity) {
        Connection connection = connections.get(position);
        // A discovered computer with the status "offline", in any letter case, is not started;
        // manual connections skip the status check altogether.
        if (connection.isAutomatic() && connection.getStatus().equalsIgnoreCase("offline")) {
            Toast.makeText(this, R.string.jingle_offline_connection, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(activity);
        // The position is sent as a string and parsed back by the receiving screen.
        intent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(position));
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu info gives the row's adapter position, which is also its index in
        // connections because the adapter is built on that list.
        Connection connection = connections.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.add(0, MENU_CONNECT, 0, R.string.menu_connect);
        menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
        // Browsing is offered only for discovered computers whose status does not contain
        // "offline"; this check is case-sensitive, unlike the one in startConnection.
        if (connection.isAutomatic() && !connection.getStatus().contains("offline")) {
            menu.add(0, MENU_BROWSE, 0, R.string.browse_files);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        Connection connection = connections.get(position);
        switch (item.getItemId()) {
            case MENU_CONNECT:
                startConnection(position, ConnectionManager.getConnectActivityName(connection.getType(), connection.isAutomatic()));
                return true;
            case MENU_EDIT:
                Intent edit = new Intent(ConnectionManager.getEditActivityName(connection.getType(), connection.isAutomatic()));
                edit.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(position));
                // An empty edit extra is enough; the edit screen checks only that the extra is
                // present, to switch its title.
                edit.putExtra("com.welletro.pocketcloudfull.cloud.edit", "");
                startActivity(edit);
                return true;
            case MENU_DELETE:
                // A failed delete shows a message and is logged, but the list is still reloaded
                // below.
                try {
                    ConnectionManager.deleteConnection(getApplicationContext(), connection);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.cannot_delete, Toast.LENGTH_LONG).show();
                    LogWrapper.e(getClass().getName() + ":" + e.getMessage());
                }
                // Reloading afterwards means the list reflects the store whether or not the delete
                // worked.
                fillConnections();
                return true;
            case MENU_BROWSE:
                // An RDP row gives its address as the file browser's target; any other row is
                // treated as VNC and gives its host.
                String uri = connection instanceof RdpConnectionListAdapter ? ((RdpConnectionListAdapter) connection).getConnection().getAddress()
                        : ((VncConnectionListAdapter) connection).getConnection().getHost();
                Intent browse = new Intent("com.welletro.pocketcloudfull.FileBrowserActivity");
                browse.putExtra(Aux.JINGE_REMOTE_MACHINE_URI, uri);
                startActivity(browse);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** A row: a group header where the automatic flag changes, the icon and the list name. */
    private class RowAdapter extends ArrayAdapter<Connection> {
        RowAdapter() {
            super(ConnectionListActivity.this, R.layout.tablet_row, connections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one and inflates a new row only when it
            // does not.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.tablet_row, parent, false);
            Connection connection = connections.get(position);
            TextView header = (TextView) row.findViewById(R.id.connection_header);
            // Headers appear only where a group begins, which relies on ConnectionManager
            // returning manual and discovered computers as two runs. For example, with flags
            // manual, manual, discovered, rows 0 and 2 show a header.
            boolean first = position == 0 || connections.get(position - 1).isAutomatic() != connection.isAutomatic();
            header.setVisibility(first ? View.VISIBLE : View.GONE);
            if (first) {
                // The discovered group's header depends on whether the Jingle session is signed
                // out, so it changes when the list is redrawn after a presence broadcast.
                int group = !connection.isAutomatic() ? R.string.manual_connections
                        : (JingleWrapper.getInstance().isLoggedOut() ? R.string.discoverd_connections_off : R.string.discoverd_connections_on);
                header.setText(" " + getResources().getText(group));
            }
            ((TextView) row.findViewById(R.id.cloud_name)).setText(connection.listName());
            ((ImageView) row.findViewById(R.id.connection_icon)).setImageBitmap(ConnectionManager.getIcon(getApplicationContext(), connection));
            return row;
        }
    }
}
