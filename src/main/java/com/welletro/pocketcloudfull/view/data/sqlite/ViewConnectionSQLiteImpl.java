/*
 * Holds one View connection as a plain bean. Each field is read and written only through its own
 * getter and setter pair, with no checks or conversion. Fields not yet set keep their defaults: id
 * starts at -1, kbLayout at 1033, the other ints at 0, and the strings at null.
 */
package com.welletro.pocketcloudfull.view.data.sqlite;

import com.welletro.pocketcloudfull.view.ViewConnection;

/**
 * A View connection as ViewDaoSQLiteImpl stores it.
 */
public class ViewConnectionSQLiteImpl implements ViewConnection {
    /**
     * Stays -1 until setId gives it another value; nothing here checks that an id is positive or
     * unique.
     */
    private long id = -1L;
    private long creationDate;
    /**
     * Port is held as a string, so nothing here checks that it is numeric or in range.
     */
    private String address, port, user, password, name;
    /**
     * The view-prefixed fields are kept separate from address, port, user and password; nothing in
     * this class links them or copies one set into the other.
     */
    private String viewserver, viewport, viewuser, viewpassword, viewdomain, viewdesktop;
    /**
     * These default to 0 and accept any int; the class gives their values no meaning of its own.
     */
    private int resolution, console, ssl, trust;
    /**
     * Apart from id, this is the only field with a non-zero default, so a new connection reports
     * 1033 from getKbLayout until setKbLayout changes it.
     */
    private int kbLayout = 1033;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getResolution() { return resolution; }
    public void setResolution(int resolution) { this.resolution = resolution; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getConsole() { return console; }
    public void setConsole(int console) { this.console = console; }
    public String getViewserver() { return viewserver; }
    public void setViewserver(String viewserver) { this.viewserver = viewserver; }
    public String getViewport() { return viewport; }
    public void setViewport(String viewport) { this.viewport = viewport; }
    public String getViewuser() { return viewuser; }
    public void setViewuser(String viewuser) { this.viewuser = viewuser; }
    public String getViewpassword() { return viewpassword; }
    public void setViewpassword(String viewpassword) { this.viewpassword = viewpassword; }
    public String getViewdomain() { return viewdomain; }
    public void setViewdomain(String viewdomain) { this.viewdomain = viewdomain; }
    public String getViewdesktop() { return viewdesktop; }
    public void setViewdesktop(String viewdesktop) { this.viewdesktop = viewdesktop; }
    public int getSsl() { return ssl; }
    public void setSsl(int ssl) { this.ssl = ssl; }
    public long getCreationDate() { return creationDate; }
    public void setCreationDate(long creationDate) { this.creationDate = creationDate; }
    public int getTrust() { return trust; }
    public void setTrust(int trust) { this.trust = trust; }
    public int getKbLayout() { return kbLayout; }
    public void setKbLayout(int kbLayout) { this.kbLayout = kbLayout; }
}
