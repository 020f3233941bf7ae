/*
 * Holds one RDP connection's settings as plain fields, with a getter and setter for each, so a DAO
 * can fill it from storage and write it back. The field defaults mark a new object: id -1 for not
 * yet saved, status "manual", keyboard layout 1033 and zero for the int flags.
 * RdpConnectionMemoryImpl builds on it by overriding isAutomatic and changing the status in its
 * constructor, which runs after these field initializers.
 */
package com.welletro.pocketcloudfull.rdp.data.sqlite;

import com.welletro.pocketcloudfull.rdp.RdpConnection;

/**
 * A manual RDP connection as RdpDaoSQLiteImpl stores it. Manual connections have no presence, so
 * their status is always "manual".
 */
public class RdpConnectionSQLiteImpl implements RdpConnection {
    /**
     * Stays -1 until storage assigns a real id through setId; RdpDao treats -1 as an unsaved
     * connection.
     */
    private long id = -1L;
    private long creationDate;
    private String name, address, port, user, domain, mac, password, tsgwAddress;
    private String status = "manual";
    /**
     * All three read 0 when never set, while the string fields above stay null instead.
     */
    private int console, resolution, nla;
    /**
     * Used until setKbLayout stores another KeyboardLayout code.
     */
    private int kbLayout = 1033;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getCreationDate() { return creationDate; }
    public void setCreationDate(long creationDate) { this.creationDate = creationDate; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getMACAddress() { return mac; }
    public void setMACAddress(String mac) { this.mac = mac; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getTsgw_address() { return tsgwAddress; }
    public void setTsgw_address(String tsgw_address) { this.tsgwAddress = tsgw_address; }
    public int getConsole() { return console; }
    public void setConsole(int console) { this.console = console; }
    public int getResolution() { return resolution; }
    public void setResolution(int resolution) { this.resolution = resolution; }
    public int getKbLayout() { return kbLayout; }
    public void setKbLayout(int kblayout) { this.kbLayout = kblayout; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean isAutomatic() { return false; }
    public int getNla() { return nla; }
    public void setNla(int nla) { this.nla = nla; }
}
