/*
 * Common read-only view of a saved connection, whatever its protocol.
 */
package com.welletro.pocketcloudfull;

public interface Connection {
    String getType();
    long getId();
    Long getCreationDate();
    String getMACAddress();
    String getStatus();
    boolean isAutomatic();
    String listName();
    String getName();
}
