/*
 * Builds the VNC data access objects: a new SQLite DAO on each call, a single shared memory DAO,
 * and a combined DAO that sends calls on to both.
 */
package com.welletro.pocketcloudfull.vnc.data;

import android.content.Context;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.vnc.data.combined.VncDaoCombinedImpl;
import com.welletro.pocketcloudfull.vnc.data.memory.VncDaoMemoryImpl;
import com.welletro.pocketcloudfull.vnc.data.sqlite.VncDaoSQLiteImpl;

/**
 * VncDao Factory class.
 */
public class VncDaoFactory {
	private static Object syncObj = new Object();
	/**
	 * Created lazily once; volatile so the double-checked lock in getMemoryDao hands other threads
	 * a fully built instance.
	 */
	private static volatile VncDaoMemoryImpl memoryDao = null;

	public static VncDao getDefaultDao(Context context) throws Exception {
		// SQLite comes first, so the combined DAO's getById and newImpl try it before the memory
		// DAO.
		return getCombinedDao(new VncDao[] {
				getSQLiteDao(context),
				getMemoryDao(context)
		});
	}

	public static VncDaoSQLiteImpl getSQLiteDao(Context context) throws Exception {
		return new VncDaoSQLiteImpl(DatabaseManager.getInstance(context));
	}

	public static VncDaoMemoryImpl getMemoryDao(Context context) throws Exception {
		if (memoryDao == null) {
			synchronized (syncObj) {
				if (memoryDao == null) {
					memoryDao = new VncDaoMemoryImpl(context);
				}
			}
		}
		return memoryDao;
	}

	public static VncDaoCombinedImpl getCombinedDao(VncDao[] daos) throws Exception {
		return new VncDaoCombinedImpl(daos);
	}
}
