/*
 * Accessors for one VNC connection record: id, name, host, MAC address, status, port as text,
 * credentials, creation time and an OS code. DAOs fill them from table rows and read them back
 * when saving.
 */
package com.welletro.pocketcloudfull.vnc;

/**
 * VNC Connection
 */
public interface VncConnection {

	public abstract void setId(long id);

	public abstract long getId();

	public abstract void setName(String name);

	public abstract String getName();

	public abstract void setHost(String host);

	public abstract String getHost();

	public abstract void setMACAddress(String mac);

	public abstract String getMACAddress();

	public abstract void setStatus(String status);

	public abstract String getStatus();

	public abstract String getPort();

	public abstract void setPort(String port);

	public abstract String getUsername();

	public abstract void setUsername(String username);

	public abstract String getPassword();

	public abstract void setPassword(String password);

	/**
	 * There is no setter here; the memory DAO saves or deletes a connection only when this returns
	 * true.
	 */
	public abstract boolean isAutomatic();

	public abstract long getCreationDate();

	public abstract void setCreationDate(long creationDate);

	public abstract int getOs();

	public abstract void setOs(int os);

}
