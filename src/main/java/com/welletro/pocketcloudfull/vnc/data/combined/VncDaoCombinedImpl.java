/*
 * Presents several VncDao instances as one and calls them in array order. Saves and deletes go to
 * every DAO. Reads either merge all lists or take the first non-null hit, and newImpl takes the
 * first DAO that creates an object.
 */
package com.welletro.pocketcloudfull.vnc.data.combined;

import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.data.VncDao;

import java.util.List;
import java.util.Vector;

/**
 * VncDao combined class.
 */
public class VncDaoCombinedImpl implements VncDao {
	private VncDao[] daos;

	public VncDaoCombinedImpl(VncDao[] daos) {
		this.daos = daos;
	}

	@Override
	public void delete(VncConnection delete) {
		// An exception from one DAO propagates at once and skips the DAOs after it.
		for (int i = 0; i < daos.length; i++) {
			daos[i].delete(delete);
		}
	}

	@Override
	public void deleteAll() {
		for (int i = 0; i < daos.length; i++) {
			daos[i].deleteAll();
		}
	}

	@Override
	public List<VncConnection> getAll() {
		List<VncConnection> list = new Vector<VncConnection>();
		// Lists are concatenated in array order, and duplicates are not removed.
		for (int i = 0; i < daos.length; i++) {
			list.addAll(daos[i].getAll());
		}
		return list;
	}

	@Override
	public VncConnection getById(String id) {
		// Exceptions from a DAO are swallowed and the next DAO is tried; the result is null only
		// when no DAO returns a connection.
		for (int i = 0; i < daos.length; i++) {
			try {
				VncConnection conn = daos[i].getById(id);
				if (conn != null) {
					return conn;
				}
			} catch (Exception e) { }
		}
		return null;
	}

	@Override
	public VncConnection newImpl() {
		for (int i = 0; i < daos.length; i++) {
			try {
				VncConnection conn = daos[i].newImpl();
				if (conn != null) {
					return conn;
				}
			} catch (Exception e) { }
		}
		return null;
	}

	@Override
	public void save(VncConnection conn) {
		// Each DAO gets the connection; a failure in one does not stop the others, and is thrown
		// to the caller once all were tried.
		RuntimeException failure = null;
		for (int i = 0; i < daos.length; i++) {
			try {
				daos[i].save(conn);
			} catch (RuntimeException e) {
				// Only the last failure is kept when several DAOs fail.
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
