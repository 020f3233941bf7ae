/*
 * Builds RdpDao instances. The default is a combined DAO over a new SQLite-backed DAO followed by
 * one process-wide in-memory DAO.
 */
package com.welletro.pocketcloudfull.rdp.data;

import android.content.Context;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.rdp.data.combined.RdpDaoCombinedImpl;
import com.welletro.pocketcloudfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.pocketcloudfull.rdp.data.sqlite.RdpDaoSQLiteImpl;

public class RdpDaoFactory {
	
	private static Object syncObj = new Object();
	
	private static volatile RdpDaoMemoryImpl memoryDao = null;
	
	public static RdpDao getDefaultDao(Context context) throws Exception {
		// Order matters: the combined DAO's getById and newImpl return the first non-null result,
		// so the SQLite DAO is asked before the memory one.
		return getCombinedDao(new RdpDao[] { getSQLiteDao(context), getMemoryDao(context)});
	}
	
	public static RdpDao getSQLiteDao(Context context) throws Exception {
		return new RdpDaoSQLiteImpl(DatabaseManager.getInstance(context));
	}
	
	public static RdpDaoMemoryImpl getMemoryDao(Context context) throws Exception {
		// Double-checked locking on a volatile field creates the memory DAO once; only the first
		// call's Context is used.
		if(memoryDao == null) {
			synchronized (syncObj) {
				if(memoryDao == null) {
					memoryDao = new RdpDaoMemoryImpl(context);
				}
			}
		}
		
		return memoryDao;
	}
	
	public static RdpDaoCombinedImpl getCombinedDao(RdpDao[] daos) throws Exception {
		return new RdpDaoCombinedImpl(daos);
	}
	
}
