/*
 * Accessor contract for one saved View connection: an id, address, port, user and password; view
 * server, port, user, password, domain and desktop; integer settings for resolution, console, ssl,
 * trust and keyboard layout; and a creation time. ViewDaoSQLiteImpl stores each property in its
 * own column, and an id of -1 marks a connection that has not been saved.
 */
package com.welletro.pocketcloudfull.view;

public interface ViewConnection {
    public long getId();

    public void setId(long id);

    public String getAddress();

    public void setAddress(String address);

    public String getPort();

    public void setPort(String port);

    public String getUser();

    public void setUser(String user);

    public String getPassword();

    public void setPassword(String password);

    public int getResolution();

    public void setResolution(int resolution);

    public String getName();

    public void setName(String name);

    public int getConsole();

    public void setConsole(int console);

    public String getViewserver();

    public void setViewserver(String viewserver);

    public String getViewport();

    public void setViewport(String viewport);

    public String getViewuser();

    public void setViewuser(String viewuser);

    public String getViewpassword();

    public void setViewpassword(String viewpassword);

    public String getViewdomain();

    public void setViewdomain(String viewdomain);

    public String getViewdesktop();

    public void setViewdesktop(String viewdesktop);

    public int getSsl();

    public void setSsl(int ssl);

    public long getCreationDate();

    public void setCreationDate(long creationDate);

    public int getTrust();

    public void setTrust(int trust);

    public int getKbLayout();

    public void setKbLayout(int kbLayout);
}
