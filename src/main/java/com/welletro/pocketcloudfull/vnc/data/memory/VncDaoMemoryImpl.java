/*
 * Stores connections flagged automatic in their own SQLite table, reached through the base class's
 * openAndValidate and close, which each query method pairs in a try/finally. Reads turn each row
 * into an object through createFromRow, whose column indices follow getColumns. save and
 * createFromRow encrypt and decrypt the password with Crypto. An id of -1, set by newImpl, marks
 * an unsaved connection that save inserts, while any other id is updated in place. updateSchema
 * builds the table and upgrades it to schema version 2.
 */
package com.welletro.pocketcloudfull.vnc.data.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfull.secure.Crypto;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.data.VncDao;

import java.util.ArrayList;
import java.util.List;

/**
 * VncDao for Memory class.
 */
public class VncDaoMemoryImpl extends DatabaseValidatingDao implements VncDao {
	/**
	 * Holds rows only for connections whose isAutomatic is true; save and delete skip all others.
	 */
	private static final String AUTOMATIC_VNC_CONNECTIONS_TABLE = "automatic_vnc_connections";
	private DatabaseManager dbManager;

	public VncDaoMemoryImpl(Context context) throws Exception {
		dbManager = DatabaseManager.getInstance(context);
	}

	public VncDaoMemoryImpl(DatabaseManager dbManager) {
		this.dbManager = dbManager;
	}

	@Override
	public DatabaseManager getDatabaseManager() {
		return dbManager;
	}

	@Override
	public void delete(VncConnection delete) {
		// Non-automatic connections are left untouched, so calling this for one of them does
		// nothing.
		if (delete.isAutomatic()) {
			try {
				SQLiteDatabase db = openAndValidate();
				String[] whereArgs = {String.valueOf(delete.getId())};
				db.delete(AUTOMATIC_VNC_CONNECTIONS_TABLE, "id=?", whereArgs);
			} finally {
				close();
			}
		}
	}

	@Override
	public void deleteAll() {
		try {
			// A null where clause removes every row in the table, whatever its flags.
			openAndValidate().delete(AUTOMATIC_VNC_CONNECTIONS_TABLE, null, null);
		} finally {
			close();
		}
	}

	@Override
	public List<VncConnection> getAll() {
		try {
			SQLiteDatabase db = openAndValidate();
			Cursor c = db.query(AUTOMATIC_VNC_CONNECTIONS_TABLE, getColumns(), null, null, null, null, null);
			List<VncConnection> connections = new ArrayList<VncConnection>();
			try {
				// moveToFirst is false on an empty result, which yields an empty list rather than
				// null.
				if (c.moveToFirst()) {
					do {
						connections.add(createFromRow(c));
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
			return connections;
		} finally {
			close();
		}
	}

	public VncConnection getByMAC(String mac) {
		try {
			SQLiteDatabase db = openAndValidate();

			String[] whereArgs = {mac};
			Cursor c = db.query(AUTOMATIC_VNC_CONNECTIONS_TABLE, getColumns(), "mac=?", whereArgs, null, null, null);
			try {
				// If several rows share the MAC, only the first row the query yields is returned.
				if (c.moveToFirst()) {
					return createFromRow(c);
				}
			} finally {
				c.close();
			}
		} finally {
			close();
		}
		return null;
	}

	public VncConnection getByHost(String host) {
		try {
			SQLiteDatabase db = openAndValidate();

			String[] whereArgs = {host};
			Cursor c = db.query(AUTOMATIC_VNC_CONNECTIONS_TABLE, getColumns(), "host=?", whereArgs, null, null, null);
			try {
				if (c.moveToFirst()) {
					return createFromRow(c);
				}
			} finally {
				c.close();
			}
		} finally {
			close();
		}
		return null;
	}

	@Override
	public VncConnection getById(String id) {
		try {
			SQLiteDatabase db = openAndValidate();

			String[] whereArgs = {id};
			Cursor c = db.query(AUTOMATIC_VNC_CONNECTIONS_TABLE, getColumns(), "id=?", whereArgs, null, null, null);
			try {
				if (c.moveToFirst()) {
					return createFromRow(c);
				}
			} finally {
				c.close();
			}
		} finally {
			close();
		}
		return null;
	}

	@Override
	public VncConnection newImpl() {
		VncConnection connection = new VncConnectionMemoryImpl();
		connection.setId(-1);
		return connection;
	}

	@Override
	public void save(VncConnection conn) {
		if (conn.isAutomatic()) {
			try {
				SQLiteDatabase db = openAndValidate();
				ContentValues values = new ContentValues();
				values.put("host", conn.getHost());
				values.put("mac", conn.getMACAddress());
				values.put("status", conn.getStatus());
				values.put("port", conn.getPort());
				values.put("username", conn.getUsername());
				try {
					// If encryption throws, the password column is left out of the values: an
					// update keeps the stored password and an insert leaves it null.
					values.put("password", Crypto.encrypt(conn.getPassword()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				values.put("nickname", conn.getName());
				values.put("os", conn.getOs());
				// Example: a connection from newImpl has id -1, so it is inserted with the current
				// time as creationDate. A connection read from the table keeps its id and stored
				// creationDate and is updated instead. The new row id is not written back onto
				// conn.
				if (conn.getId() != -1) {
					String[] whereArgs = {String.valueOf(conn.getId())};
					values.put("creationDate", conn.getCreationDate());
					db.update(AUTOMATIC_VNC_CONNECTIONS_TABLE, values, "id=?", whereArgs);
				} else {
					values.put("creationDate", System.currentTimeMillis());
					db.insert(AUTOMATIC_VNC_CONNECTIONS_TABLE, null, values);
				}
			} finally {
				close();
			}
		}
	}

	@Override
	public String getModuleName() {
		return "automatic_vnc";
	}

	@Override
	public int getSchemaVersion() {
		return 2;
	}

	@Override
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
		switch (currentSchemaVersion) {
			// The cases fall through without a break. From version 0 the table is created, then
			// the os column is added and passwords are encrypted; from version 1 only those last
			// two steps run.
			case 0:
				db.execSQL("CREATE TABLE " + AUTOMATIC_VNC_CONNECTIONS_TABLE + " (id integer primary key autoincrement, host text, mac text," +
						" status text, port text, username text, password text, creationDate long, nickname text);");
			case 1:
				db.execSQL("ALTER TABLE " + AUTOMATIC_VNC_CONNECTIONS_TABLE + " ADD os integer default (0)");
				// This runs after the os column exists, because getColumns names os and the query
				// would fail without it.
				obfuscatePasswordFields(db, AUTOMATIC_VNC_CONNECTIONS_TABLE);
			default:
				break;
		}
	}

	private String[] getColumns() {
		String[] columns = {"id", "host", "mac", "status", "port", "username", "password", "creationDate",
				"nickname", "os"};
		return columns;
	}

	private VncConnection createFromRow(Cursor c) {
		VncConnection conn = new VncConnectionMemoryImpl();
		conn.setId(c.getLong(0));
		conn.setHost(c.getString(1));
		conn.setMACAddress(c.getString(2));
		conn.setStatus(c.getString(3));
		conn.setPort(c.getString(4));
		conn.setUsername(c.getString(5));
		try {
			// If decryption fails, the password stays unset on the new object.
			conn.setPassword(Crypto.decrypt(c.getString(6)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		conn.setCreationDate(c.getLong(7));
		conn.setName(c.getString(8));
		conn.setOs(c.getInt(9));
		return conn;
	}

	private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
		Cursor c = db.query(table, getColumns(), null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					try {
						values.put("password", Crypto.encrypt(c.getString(6)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					String[] whereArgs = {String.valueOf(c.getLong(0))};
					// Empty values mean encryption failed for this row, so the row is left
					// unchanged.
					if (values.size() > 0)
						db.update(table, values, "id=?", whereArgs);
				} while (c.moveToNext());
			}
		} catch (Exception e) { } finally {
			c.close();
		}
	}
}
