/*
 * Plugs VNC-style "view" connections into the shared ConnectionType contract, sending list and
 * delete calls to the DAO from ViewDaoFactory for the given context. Stored ViewConnection objects
 * are wrapped in ViewConnectionListAdapter for callers. Unlike the other types, the activity names
 * and the icon do not depend on the automatic flag or the status.
 */
package com.welletro.pocketcloudfull.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.pocketcloudfull.Connection;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.helper.ConnectionType;
import com.welletro.pocketcloudfull.view.ViewConnection;
import com.welletro.pocketcloudfull.view.ViewConnectionListAdapter;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewConnectionType extends ConnectionType 
{
	@Override
	public void deleteAllConnections(Context context) throws Exception {
		ViewDaoFactory.getDefaultDao(context).deleteAll();
	}

	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> connectionList = new ArrayList<Connection>();
		
		List<ViewConnection> viewConnectionList = ViewDaoFactory.getDefaultDao(context).getAll();
		Iterator<ViewConnection> iterator = viewConnectionList.iterator();
		
		while(iterator.hasNext()) {
			// Wrapping keeps the DAO's order, and an empty DAO result gives an empty list.
			connectionList.add(new ViewConnectionListAdapter(iterator.next()));
		}
		
		return connectionList;
	}

	@Override
	public void deleteConnection(Context context, Connection connection) throws Exception {
		// Instead of casting to the adapter, this looks the record up again by the connection's
		// numeric id turned into a string. That costs a second DAO call but works for any
		// Connection that carries a matching id.
		ViewConnection viewConn = ViewDaoFactory.getDefaultDao(context).getById(String.valueOf(connection.getId()));
		ViewDaoFactory.getDefaultDao(context).delete(viewConn);
	}
	
	@Override
	public String getConnectActivityName(boolean isAutoConnection) {
		return "com.welletro.pocketcloudfull.ViewConnectActivity";
	}

	@Override
	public String getCreateActivityName() {
		return "com.welletro.pocketcloudfull.ViewEditActivity";
	}

	@Override
	public String getEditActivityName(boolean isAutoConnection) {
		// The isAutoConnection flag is ignored, so automatic and manual connections share one edit
		// screen.
		return "com.welletro.pocketcloudfull.ViewEditActivity";
	}

	@Override
	public Bitmap getIcon(Context context, Connection connection) {
		// Every connection gets the same icon, whatever its status.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.view_icon);
	}
}
