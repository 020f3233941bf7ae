/*
 * Orders connections by name in descending order by comparing the second name to the first, so
 * "Beta" comes before "Alpha"; a null name on either side throws.
 */
package com.welletro.pocketcloudfull.helper;

import com.welletro.pocketcloudfull.Connection;

import java.util.Comparator;

public class ConnectionComparator implements Comparator<Connection> {

    @Override
    public int compare(Connection object1, Connection object2) {
	return object2.getName().compareTo(object1.getName());
    }

}
