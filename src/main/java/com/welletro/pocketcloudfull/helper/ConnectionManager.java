/*
 * Routes connection operations to one ConnectionType handler per connection kind, keyed by "rdp",
 * "view" and "vnc". getConnections gathers every handler's connections into one list and sorts it
 * on each call. getConnection, getCountManual and hasAutomaticBefore all work on that freshly
 * built list, so positions depend on the sort. A single ViewConnection can also be parked in a
 * static field and fetched later.
 */
package com.welletro.pocketcloudfull.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.welletro.pocketcloudfull.Connection;
import com.welletro.pocketcloudfull.helper.connectionTypes.RdpConnectionType;
import com.welletro.pocketcloudfull.helper.connectionTypes.ViewConnectionType;
import com.welletro.pocketcloudfull.helper.connectionTypes.VncConnectionType;
import com.welletro.pocketcloudfull.stats.Counters;
import com.welletro.pocketcloudfull.view.ViewConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionManager {
	
	/**
	 * Shared by all callers; holds the last value passed to cacheViewConnection, or null.
	 */
	private static ViewConnection cached = null;
	
	/**
	 * Keys must match Connection.getType() values; a lookup with any other string returns null,
	 * and the delegating methods below then throw NullPointerException.
	 */
	private static Map<String, ConnectionType> connectionTypes = new HashMap<String, ConnectionType>();
	static {
		connectionTypes.put("rdp", new RdpConnectionType());
		connectionTypes.put("view", new ViewConnectionType());
		connectionTypes.put("vnc", new VncConnectionType());
	}
	
	/**
	 * Returns the live key set of the static map, not a copy.
	 */
	public static Set<String> getConnectionTypes() {
		return connectionTypes.keySet();
	}
	
	public static Bitmap getIcon(Context context, Connection connection) {
		return connectionTypes.get(connection.getType()).getIcon(context, connection);
	}
	
	public static String getConnectActivityName(String type, boolean isAutomatic) {
		return connectionTypes.get(type).getConnectActivityName(isAutomatic);
	}
	
	public static String getCreateActivityName(String type) {
		return connectionTypes.get(type).getCreateActivityName();
	}
	
	public static String getEditActivityName(String type, boolean isAutomatic) {
		return connectionTypes.get(type).getEditActivityName(isAutomatic);
	}
	
	public static void cacheViewConnection(ViewConnection conn){
		cached = conn;
	}
	
	public static ViewConnection getCachedViewConnection(){
		return cached;
	}
	
	/**
	 * Each handler is tried on its own; a failure is logged at info level and the loop goes on to
	 * the next type.
	 */
	public static void deleteAllConnections(Context context) {
		for (String type : getConnectionTypes()) {
			try {
				ConnectionType connectionType = connectionTypes.get(type);
				connectionType.deleteAllConnections(context);
			} catch (Exception e) {
				LogWrapper.i("Deleting all connection types.", e);
			}
		}
	}
	
	public static void deleteConnection(Context context, Connection connection) throws Exception {
		// The counter, for example "rdp.connections.delete", is incremented before the delete
		// runs, so it also counts deletions that throw.
		Counters.increment(connection.getType() + ".connections.delete");
		ConnectionType connectionType = connectionTypes.get(connection.getType());
		connectionType.deleteConnection(context, connection);
	}
	
	public static Connection getConnection(Context context, int id) {
		// id is a position in the sorted merged list, not a stored identifier; an out-of-range
		// value throws IndexOutOfBoundsException.
		return getConnections(context).get(id);
	}

	public static int getCountManual(Context context) {
		int numManual = 0;
		for (Connection item : getConnections(context)) {
			numManual += item.isAutomatic() ? 0 : 1;
		}
		return numManual;
	}

	/**
	 * Returns true if any of the first index entries of the sorted list is automatic; an index of
	 * 0 or less returns false at once.
	 */
	public static boolean hasAutomaticBefore(Context context, int index) {
		int ix = 0;
		for (Connection item : getConnections(context)) {
			if (ix++>=index) {
				return false;
			}
			if (item.isAutomatic()) {
				return true;
			}
		}
		return false;
	}

	public static List<Connection> getConnections(Context context) {
		List<Connection> connections = new ArrayList<Connection>();
		// If a handler or the sort throws, the error is logged and whatever was gathered so far is
		// returned, possibly unsorted.
		try {
			for (String type : getConnectionTypes()) {
				ConnectionType connectionType = connectionTypes.get(type);
				connections.addAll(connectionType.getAllConnections(context));
			}
			// Automatic entries come before manual ones. Two automatic entries with the same
			// online/connected or offline status sort by name. Online/connected comes before any other
			// status. Everything else sorts by creation date. Automatic entries must have a
			// non-null status.
			Collections.sort(connections, new Comparator<Connection>() {

				@Override
				public int compare(Connection object1, Connection object2) {
					// Example: automatic "online" A against automatic "offline" B skips both name
					// branches, and the status branch returns -1, so A goes first. Manual entries
					// fail every isAutomatic test, so two manual entries never reach getStatus and
					// fall through to creation-date order.
					if (object1.isAutomatic() != object2.isAutomatic()) {
						return object1.isAutomatic() ? -1 : 1;
					} else if (object1.isAutomatic() && object2.isAutomatic() 
							&& object1.getStatus().contains("offline") && object2.getStatus().contains("offline")
							&& object1.getName()!=null && object2.getName()!=null
							) {
						// sort by name
						return object1.getName().compareTo(object2.getName());
					} else if (object1.isAutomatic() && object2.isAutomatic() 
							&& (object1.getStatus().contains("online") || object1.getStatus().contains("connected")) && 
							(object2.getStatus().contains("online") || object2.getStatus().contains("connected"))
							&& object1.getName()!=null && object2.getName()!=null
							) {
						// sort by name
						return object1.getName().compareTo(object2.getName());
					} else if (object1.isAutomatic() && (object1.getStatus().contains("online") || object1.getStatus().contains("connected"))
							!= (object2.getStatus().contains("online") || object2.getStatus().contains("connected"))) {
						// sort by status
						return ( (object1.getStatus().contains("online") || object1.getStatus().contains("connected")) ? -1 : 1);
					} else {
						// sort by date
						return object1.getCreationDate().compareTo(object2.getCreationDate());
					}
				}
			});
		} catch (Exception e) {
			LogWrapper.e("trying to create merged connection list", e);
		}

		return connections;
	}
}
