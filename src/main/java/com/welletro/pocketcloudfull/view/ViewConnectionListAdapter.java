/*
 * Wraps a ViewConnection so it can stand where a Connection is expected. Id, creation date and
 * name pass straight through, while type, status, automatic and MAC address are fixed values.
 */
package com.welletro.pocketcloudfull.view;

import com.welletro.pocketcloudfull.Connection;

public class ViewConnectionListAdapter implements Connection {
    public static final String TYPE = "view";

    private ViewConnection connection;

    public ViewConnectionListAdapter(ViewConnection connection) {
        this.connection = connection;
    }

    @Override
    public long getId() {
        return this.connection.getId();
    }

    @Override
    public Long getCreationDate() {
        // The long from the wrapped connection is autoboxed to Long, so this never returns null.
        return this.connection.getCreationDate();
    }

    @Override
    public String getName() {
        return this.connection.getName();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String listName() {
        // When there is no name, the label is built from user and server: viewuser "u" and
        // viewserver "h" give "u@h", and with no user it is just "h".
        if (this.connection.getName() != null) {
            return this.connection.getName();
        } else {
            StringBuilder name = new StringBuilder();
            if (this.connection.getViewuser() != null) {
                name.append(this.connection.getViewuser());
                name.append("@");
            }

            name.append(this.connection.getViewserver());
            return name.toString();
        }
    }

    @Override
    public boolean isAutomatic() {
        return false;
    }

    @Override
    public String getMACAddress() {
        return null;
    }

    @Override
    public String getStatus() {
        return "manual";
    }
}
