/*
 * Fans each RdpDao operation out over an ordered array of DAOs. Writes go to every DAO, getAll
 * merges all results, and single lookups take the first DAO that answers.
 */
package com.welletro.pocketcloudfull.rdp.data.combined;

import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDao;

import java.util.List;
import java.util.Vector;

public class RdpDaoCombinedImpl implements RdpDao {
	
	private RdpDao[] daos;
	
	public RdpDaoCombinedImpl(RdpDao[] daos) {
		this.daos = daos;
	}
	
	/**
	 * Unlike save, an exception from one DAO propagates at once and the later DAOs are not asked.
	 */
	public void delete(RdpConnection delete) {
		for(int i = 0; i < daos.length; i++) {
			daos[i].delete(delete);
		}
	}

	public void deleteAll() {
		for(int i = 0; i < daos.length; i++) {
			daos[i].deleteAll();
		}
	}

	public List<RdpConnection> getAll() {
		List<RdpConnection> connections = new Vector<RdpConnection>();
		
		//Include connections from anywhere
		for(int i = 0; i < daos.length; i++) {
			// Results are concatenated without removing duplicates, so a connection held by two
			// DAOs appears twice; an empty array yields an empty list.
			connections.addAll(daos[i].getAll());
		}
		
		return connections;
	}

	@Override
	public RdpConnection getById(String id) {
		// An exception from a DAO is swallowed and the next DAO is tried; null means no DAO
		// returned a connection.
		for(int i = 0; i < daos.length; i++) {
			try {
			RdpConnection conn = daos[i].getById(id);
				if(conn != null) {
					return conn;
				}
			} catch(Exception e) {
				//Do nothing
			}
		}
		
		return null;
	}
	
	public RdpConnection newImpl() {
		for(int i = 0; i < daos.length; i++) {
			try {
				RdpConnection conn = daos[i].newImpl();
				if(conn != null) {
					return conn;
				}
			} catch(Exception e) {
				//Do nothing
			}
		}
		
		return null;
	}

	public void save(RdpConnection conn) {
		// Writes to every DAO. A failure in one does not stop the rest, and is thrown to the
		// caller once all were tried.
		RuntimeException failure = null;
		for(int i = 0; i < daos.length; i++) {
			try {
				daos[i].save(conn);
			} catch(RuntimeException e) {
				// Only the last failure is kept; if several DAOs fail, the earlier exceptions are
				// lost.
				failure = e;
			}
		}
		if(failure != null) {
			throw failure;
		}
	}

}
