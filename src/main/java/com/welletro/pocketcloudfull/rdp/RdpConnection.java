/*
 * Defines the get/set contract for one stored remote-desktop host entry: identity, target,
 * credentials, gateway, display and keyboard options, and status.
 */
package com.welletro.pocketcloudfull.rdp;

/**
 * Interface for a class that holds remote host information.
 */
public interface RdpConnection {
	
	public abstract long getId();

	public abstract void setId(long id);

	/**
	 * A primitive long, so implementations must always supply a value; there is no null for an
	 * unknown date.
	 */
	public abstract long getCreationDate();

	public abstract void setCreationDate(long creationDate);
	
	public abstract String getName();
	
	public abstract void setName(String name);
	
	public abstract String getAddress();

	public abstract void setAddress(String address);
	
	/**
	 * The port is exchanged as a String rather than a number.
	 */
	public abstract String getPort();

	public abstract void setPort(String port);
	
	public abstract String getUser();
	
	public abstract void setUser(String user);
	
	public abstract String getDomain();

	public abstract void setDomain(String domain);
	
	public abstract String getMACAddress();
	
	public abstract void setMACAddress(String mac);
	
	public abstract String getPassword();
	
	public abstract void setPassword(String password);
	
	public abstract String getTsgw_address();
	
	public abstract void setTsgw_address(String tsgw_address);
	
	public abstract int getConsole();
	
	public abstract void setConsole(int console);

	public abstract int getResolution();
	
	public abstract void setResolution(int Resolution);

	public abstract int getKbLayout();
	
	public abstract void setKbLayout(int kblayout);	

	public abstract String getStatus();
	
	public abstract void setStatus(String status);

	/**
	 * Read-only in this contract: unlike most properties here it has no setter.
	 */
	public abstract boolean isAutomatic();
	
	public abstract int getNla();
	
	public abstract void setNla(int nla);
	
}
