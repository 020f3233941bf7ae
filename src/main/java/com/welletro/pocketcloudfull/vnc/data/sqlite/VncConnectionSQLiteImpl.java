/*
 * Holds one VNC connection as a plain bean; host, MAC and port are kept as strings and are not
 * checked. Status starts as "manual" but setStatus can replace it, and isAutomatic returns false
 * here. VncConnectionMemoryImpl overrides both: its constructor sets "offline", and its
 * isAutomatic returns true.
 */
package com.welletro.pocketcloudfull.vnc.data.sqlite;

import com.welletro.pocketcloudfull.vnc.VncConnection;

/**
 * A manual VNC connection as VncDaoSQLiteImpl stores it; its status is always "manual".
 */
public class VncConnectionSQLiteImpl implements VncConnection {
    /**
     * Stays -1 until setId assigns a value.
     */
    private long id = -1L;
    private long creationDate;
    private String name, host, mac, port, username, password;
    /**
     * This is only the initial value; the memory subclass sets "offline" in its constructor, which
     * runs after this initializer.
     */
    private String status = "manual";
    private int os;

    public void setId(long id) { this.id = id; }
    public long getId() { return id; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setHost(String host) { this.host = host; }
    public String getHost() { return host; }
    public void setMACAddress(String mac) { this.mac = mac; }
    public String getMACAddress() { return mac; }
    public void setStatus(String status) { this.status = status; }
    public String getStatus() { return status; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /**
     * Fixed at false for this class; the in-memory subclass overrides it to return true.
     */
    public boolean isAutomatic() { return false; }
    public long getCreationDate() { return creationDate; }
    public void setCreationDate(long creationDate) { this.creationDate = creationDate; }
    public int getOs() { return os; }
    public void setOs(int os) { this.os = os; }
}
