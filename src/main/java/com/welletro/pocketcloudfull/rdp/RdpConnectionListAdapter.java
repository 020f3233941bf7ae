/*
 * Wraps an RdpConnection so it can be listed as a generic Connection. Most getters are delegated
 * to the wrapped object, and the type is always the fixed string "rdp".
 */
package com.welletro.pocketcloudfull.rdp;

import com.welletro.pocketcloudfull.Connection;

public class RdpConnectionListAdapter implements Connection {

	public static final String TYPE = "rdp";
	
	private RdpConnection connection;
	
	public RdpConnectionListAdapter(RdpConnection connectionDao) {
		super();
		this.connection = connectionDao;
	}
	
	@Override
	public long getId() {
		return connection.getId();
	}
	
	@Override
	public Long getCreationDate() {
		// The primitive long is autoboxed, so this never returns null.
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
		String name;
		if(connection.getName() != null) {
			name = connection.getName();
		} else {
			StringBuilder builder = new StringBuilder();
			if(connection.getUser() != null) {
				builder.append(connection.getUser());
				builder.append("@");
			}
			builder.append(connection.getAddress());
			name = builder.toString();
		}
		return name;
	}
	
	@Override
	public boolean isAutomatic() {
		return connection.isAutomatic();
	}
	
	public RdpConnection getConnection() {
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
