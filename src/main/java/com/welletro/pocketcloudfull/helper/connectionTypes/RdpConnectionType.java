/*
 * Plugs RDP connections into the shared ConnectionType contract. Listing and deleting go to the
 * DAO that RdpDaoFactory returns for the given context. The other methods map this type to
 * activity class names and icons. Stored RdpConnection objects are wrapped in
 * RdpConnectionListAdapter for callers and unwrapped again for deletion.
 */
package com.welletro.pocketcloudfull.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.pocketcloudfull.Connection;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.helper.ConnectionType;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RdpConnectionType extends ConnectionType {

	@Override
	public void deleteAllConnections(Context context) throws Exception {
		RdpDaoFactory.getDefaultDao(context).deleteAll();
	}

	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> connectionList = new ArrayList<Connection>();
		
		List<RdpConnection> rdpConnectionList = RdpDaoFactory.getDefaultDao(context).getAll();
		Iterator<RdpConnection> iterator = rdpConnectionList.iterator();
		
		while(iterator.hasNext()) {
			// Each stored connection is wrapped so callers see the generic Connection type; the
			// list keeps the DAO's order and is empty when the DAO returns none.
			connectionList.add(new RdpConnectionListAdapter(iterator.next()));
		}
		
		return connectionList;
	}

	@Override
	public void deleteConnection(Context context, Connection connection) throws Exception {
		// The cast assumes the connection came from getAllConnections here; any other Connection
		// implementation throws ClassCastException.
		RdpConnection rdpConn = ((RdpConnectionListAdapter) connection).getConnection();
		RdpDaoFactory.getDefaultDao(context).delete(rdpConn);
	}

	@Override
	public String getConnectActivityName(boolean isAutoConnection) {
		return "com.welletro.pocketcloudfull.RdpSessionActivity";
	}

	@Override
	public String getCreateActivityName() {
		return "com.welletro.pocketcloudfull.RdpEditActivity";
	}

	@Override
	public String getEditActivityName(boolean isAutoConnection) {
		// Only editing depends on the automatic flag; creating and connecting use the same screens
		// either way.
		return isAutoConnection ? "com.welletro.pocketcloudfull.AutoRdpEditActivity" : "com.welletro.pocketcloudfull.RdpEditActivity";
	}

	@Override
	public Bitmap getIcon(Context context, Connection connection) {
		//TODO These types of operations should be done off-thread
		if (connection.isAutomatic()) {
			// The check is a case-sensitive substring test, so a status of "online (idle)" picks
			// the on icon, while "Online" falls to the off icon.
			if (connection.getStatus().contains("online") || connection.getStatus().contains("connected")) {
				return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_auton_icon);
			} else {
				return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_autoff_icon);
			}
		} else {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_icon);
		}
	}
}
