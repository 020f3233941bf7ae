/*
 * Contract each connection kind implements so ConnectionManager can list, delete, draw and open
 * its connections without knowing the kind; the connect and edit activity names may differ for
 * automatic entries.
 */
package com.welletro.pocketcloudfull.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.welletro.pocketcloudfull.Connection;

import java.util.List;

public abstract class ConnectionType {
	
	public abstract List<Connection> getAllConnections(Context context) throws Exception;
	public abstract void deleteAllConnections(Context context) throws Exception;
	public abstract void deleteConnection(Context context, Connection connection) throws Exception;
	
	public abstract Bitmap getIcon(Context context, Connection connection);

	public abstract String getConnectActivityName(boolean isAutomatic);
	public abstract String getCreateActivityName();
	public abstract String getEditActivityName(boolean isAutomatic);
	
}
