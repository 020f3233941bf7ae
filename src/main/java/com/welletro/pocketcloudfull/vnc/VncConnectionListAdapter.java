/*
 * Wraps a VncConnection so it can be used wherever a generic Connection is expected. Most calls
 * pass straight through, and the type is always reported as the fixed value "vnc".
 */
package com.welletro.pocketcloudfull.vnc;

import com.welletro.pocketcloudfull.Connection;

public class VncConnectionListAdapter implements Connection {
	private VncConnection connection;
	public static final String TYPE = "vnc";
	
	public VncConnectionListAdapter(VncConnection connection) {
		super();
		this.connection = connection;
	}

	@Override
	public long getId() {
		return connection.getId();
	}

	@Override
	public Long getCreationDate() {
		return connection.getCreationDate();
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String listName() {
		// Falls back to the host when the name is null, so unnamed connections still get a label;
		// an empty name is kept as is.
		return connection.getName() != null?connection.getName():connection.getHost();
	}

	@Override
	public boolean isAutomatic() {
		return connection.isAutomatic();
	}

	public VncConnection getConnection() {
		return connection;
	}

	@Override
	public String getMACAddress() {
		return connection.getMACAddress();
	}
	
	@Override
	public String getStatus() {
		return connection.getStatus();
	}

}
