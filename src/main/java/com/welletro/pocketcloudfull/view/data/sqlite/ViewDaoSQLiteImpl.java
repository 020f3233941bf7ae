/*
 * Persists ViewConnection records in the view_connections table through DatabaseManager. Both
 * password columns are encrypted with Crypto on write and decrypted on read. As a
 * DatabaseValidatingDao it reports module "view" and schema version 4, and supplies updateSchema
 * to upgrade older tables. Each public method gets its database from openAndValidate and calls
 * close in a finally block, so the database is released even when a query throws. Rows are mapped
 * to objects by the fixed column positions that getColumns sets.
 */
package com.welletro.pocketcloudfull.view.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfull.secure.Crypto;
import com.welletro.pocketcloudfull.view.ViewConnection;
import com.welletro.pocketcloudfull.view.data.ViewDao;

import java.util.ArrayList;
import java.util.List;

public class ViewDaoSQLiteImpl extends DatabaseValidatingDao implements ViewDao {
    /**
     * Returned by getDatabaseManager for the base class to use.
     */
    private DatabaseManager dbManager;

    private static final String VIEW_CONNECTIONS_TABLE = "view_connections";

    /**
     * Column names used by queries and updates. The resolution column has no constant here and is
     * spelled out literally wherever it is used.
     */
    public class ViewConnectionsTable {
        public static final String ID = "id";
        public static final String ADDRESS = "address";
        public static final String PORT = "port";
        public static final String USER = "user";
        public static final String PASSWORD = "password";
        public static final String NAME = "name";
        public static final String CONSOLE = "console";
        public static final String VIEW_SERVER = "viewserver";
        public static final String VIEW_PORT = "viewport";
        public static final String VIEW_USER = "viewuser";
        public static final String VIEW_PASSWORD = "viewpassword";
        public static final String VIEW_DOMAIN = "viewdomain";
        public static final String VIEW_DESKTOP = "viewdesktop";
        public static final String SSL = "ssl";
        public static final String CREATION_DATE = "creationDate";
        public static final String TRUST = "trust";
        public static final String KEYBOARD_LAYOUT = "kblayout";
    }

    /**
     * Uses the context-free getInstance, which may throw.
     */
    public ViewDaoSQLiteImpl() throws Exception {
        dbManager = DatabaseManager.getInstance();
    }

    public ViewDaoSQLiteImpl(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return dbManager;
    }

    @Override
    public String getModuleName() {
        return "view";
    }

    @Override
    public int getSchemaVersion() {
        // The upgrade cases run from 0 to 3, so version 4 means a fully upgraded table, and any
        // new upgrade step needs a new case and a higher number here.
        return 4;
    }

    @Override
    public void updateSchema(SQLiteDatabase database,
            int currentSchemaVersion) {
        // cases fall through so every later upgrade step runs as well
        switch (currentSchemaVersion) {
            // For example, a version-1 table runs cases 1, 2 and 3 (add trust, add kblayout,
            // encrypt passwords), and a new install at 0 runs all four.
            case 0:
                database.execSQL("CREATE TABLE "+ VIEW_CONNECTIONS_TABLE +" (" +
                        "id integer primary key autoincrement, " +
                        "address text, " +
                        "port text, " +
                        "user text, " +
                        "password text, " +
                        "resolution integer, " +
                        "name text, " +
                        "console integer, " +
                        "viewserver text, " +
                        "viewport text, " +
                        "viewuser text, " +
                        "viewpassword text, " +
                        "viewdomain text, " +
                        "viewdesktop text, " +
                        "ssl integer, " +
                        "creationDate long)");
            case 1:
                // Adding a NOT NULL column needs a default, so existing rows get trust 0.
                database.execSQL("ALTER TABLE " + VIEW_CONNECTIONS_TABLE
                        + " ADD " + ViewConnectionsTable.TRUST +
                        " integer NOT NULL DEFAULT(0)");
            case 2:
                // Existing rows get keyboard layout 1033 through the default.
                database.execSQL("ALTER TABLE " + VIEW_CONNECTIONS_TABLE
                        + " ADD " + ViewConnectionsTable.KEYBOARD_LAYOUT
                        + " integer NOT NULL DEFAULT(1033)");
            case 3:
                // Encrypts password values already stored. It must come last because its query
                // asks for every column in getColumns, including trust and kblayout added above.
                obfuscatePasswordFields(database, VIEW_CONNECTIONS_TABLE);
        }
    }

    @Override
    public void deleteAll() {
        try {
            SQLiteDatabase db = openAndValidate();
            // Removes every row but keeps the table; with autoincrement, ids already used are not
            // given out again.
            db.execSQL("DELETE FROM " + VIEW_CONNECTIONS_TABLE);
        } finally {
            close();
        }
    }

    @Override
    public void save(ViewConnection conn) {
        try {
            SQLiteDatabase db = openAndValidate();
            ContentValues values = new ContentValues();

            values.put(ViewConnectionsTable.ADDRESS, conn.getAddress());
            values.put(ViewConnectionsTable.PORT, conn.getPort());
            values.put(ViewConnectionsTable.USER, conn.getUser());
            // If encrypt throws, the column is left out of values: an insert then stores null, and
            // an update keeps the old stored value.
            try {
                values.put(ViewConnectionsTable.PASSWORD, Crypto.encrypt(conn.getPassword()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            values.put(ViewConnectionsTable.NAME, conn.getName());
            // This column has no constant, so it is written by its literal name.
            values.put("resolution", conn.getResolution());
            values.put(ViewConnectionsTable.CONSOLE, conn.getConsole());
            values.put(ViewConnectionsTable.VIEW_SERVER, conn.getViewserver());
            values.put(ViewConnectionsTable.VIEW_PORT, conn.getViewport());
            values.put(ViewConnectionsTable.VIEW_USER, conn.getViewuser());
            try {
                values.put(ViewConnectionsTable.VIEW_PASSWORD, Crypto.encrypt(conn.getViewpassword()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            values.put(ViewConnectionsTable.VIEW_DOMAIN, conn.getViewdomain());
            values.put(ViewConnectionsTable.VIEW_DESKTOP, conn.getViewdesktop());
            values.put(ViewConnectionsTable.SSL, conn.getSsl());
            values.put(ViewConnectionsTable.TRUST, conn.getTrust());
            values.put(ViewConnectionsTable.KEYBOARD_LAYOUT, conn.getKbLayout());

            // An id of -1 comes from newImpl and means insert. An update keeps the object's own
            // creation date, while an insert stamps the current time in milliseconds.
            if (conn.getId() != -1) {
                String[] idarr = {
                    String.valueOf(conn.getId())
                };
                values.put(ViewConnectionsTable.CREATION_DATE, conn
                        .getCreationDate());
                // If no row has that id, nothing changes and no row is created.
                db.update(VIEW_CONNECTIONS_TABLE, values, ViewConnectionsTable.ID + "=?", idarr);
            } else {
                values.put(ViewConnectionsTable.CREATION_DATE,
                        System.currentTimeMillis());
                db.insert(VIEW_CONNECTIONS_TABLE, null, values);
            }
        } finally {
            close();
        }
    }

    @Override
    public List<ViewConnection> getAll() {
        try {
            SQLiteDatabase db = openAndValidate();
            // No sort order is given, so rows come back in whatever order SQLite returns them.
            Cursor c = db.query(VIEW_CONNECTIONS_TABLE, getColumns(), null,
                    null, null, null, null);
            List<ViewConnection> conServers = new ArrayList<ViewConnection>();
            try {
                // An empty table gives an empty list, not null.
                if (c.moveToFirst()) {
                    do {
                        conServers.add(createFromRow(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            return conServers;
        } finally {
            close();
        }
    }

    @Override
    public ViewConnection getById(String id) {
        try {
            SQLiteDatabase db = openAndValidate();
            String[] selections = {
                id
            };
            Cursor c = db.query(VIEW_CONNECTIONS_TABLE, getColumns(), ViewConnectionsTable.ID + "=?",
                    selections, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // Returning here still runs both finally blocks, closing the cursor and then
                    // the database.
                    return createFromRow(c);
                }
            } finally {
                c.close();
            }
            // Reached when no row matches the id, including an id that is not a number.
            return null;
        } finally {
            close();
        }
    }

    @Override
    public void delete(ViewConnection delete) {
        try {
            SQLiteDatabase db = openAndValidate();
            String selections[] = {
                String.valueOf(delete.getId())
            };
            // Only the id is used; an unsaved object with id -1 matches no row and nothing is
            // deleted.
            db.delete(VIEW_CONNECTIONS_TABLE, ViewConnectionsTable.ID + "=?", selections);
        } finally {
            close();
        }
    }

    /**
     * This order fixes the indexes that createFromRow and the password upgrade read: 0 is id, 4 is
     * password, 5 is resolution, 11 is viewpassword and 17 is kblayout. Changing it means changing
     * those reads too.
     */
    private String[] getColumns() {
        return new String[] {
                ViewConnectionsTable.ID, ViewConnectionsTable.ADDRESS, ViewConnectionsTable.PORT,
                ViewConnectionsTable.USER, ViewConnectionsTable.PASSWORD, "resolution",
                ViewConnectionsTable.NAME, ViewConnectionsTable.CONSOLE, ViewConnectionsTable.VIEW_SERVER,
                ViewConnectionsTable.VIEW_PORT, ViewConnectionsTable.VIEW_USER, ViewConnectionsTable.VIEW_PASSWORD,
                ViewConnectionsTable.VIEW_DOMAIN, ViewConnectionsTable.VIEW_DESKTOP, ViewConnectionsTable.SSL,
                ViewConnectionsTable.CREATION_DATE, ViewConnectionsTable.TRUST,
                ViewConnectionsTable.KEYBOARD_LAYOUT
            };
    }

    /**
     * If decrypt throws, that password is left unset on the object and the rest of the row still
     * loads.
     */
    private ViewConnectionSQLiteImpl createFromRow(Cursor c) {
        ViewConnectionSQLiteImpl conn = new ViewConnectionSQLiteImpl();
        conn.setId(c.getLong(0));
        conn.setAddress(c.getString(1));
        conn.setPort(c.getString(2));
        conn.setUser(c.getString(3));
        try {
            conn.setPassword(Crypto.decrypt(c.getString(4)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        conn.setResolution(c.getInt(5));
        conn.setName(c.getString(6));
        conn.setConsole(c.getInt(7));
        conn.setViewserver(c.getString(8));
        conn.setViewport(c.getString(9));
        conn.setViewuser(c.getString(10));
        try {
            conn.setViewpassword(Crypto.decrypt(c.getString(11)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        conn.setViewdomain(c.getString(12));
        conn.setViewdesktop(c.getString(13));
        conn.setSsl(c.getInt(14));
        conn.setCreationDate(c.getLong(15));
        conn.setTrust(c.getInt(16));
        conn.setKbLayout(c.getInt(17));
        return conn;
    }

    @Override
    public ViewConnection newImpl() {
        ViewConnection connection = new ViewConnectionSQLiteImpl();
        // The -1 id tells save to insert rather than update.
        connection.setId(-1);
        return connection;
    }

    /**
     * Works on the database handle given by updateSchema rather than calling openAndValidate, so
     * it neither opens nor closes the database. Each row's two password columns are encrypted in
     * place. If moving the cursor or updating a row fails, the pass stops and later rows stay as
     * they were. The cursor is always closed by the outer finally.
     */
    private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
        Cursor c = db.query(table, getColumns(),
                null, null, null, null, null);

        try {
            try {
                // An empty table, or a cursor that cannot move, ends the pass with nothing to do.
                if (!c.moveToFirst()) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            while (true) {
                ContentValues values;
                try {
                    values = new ContentValues();
                } catch (Exception e) {
                    return;
                }

                try {
                    // Index 4 is the password column in getColumns order; a failed encryption
                    // leaves it out of this row's update.
                    values.put(ViewConnectionsTable.PASSWORD,
                            Crypto.encrypt(c.getString(4)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    values.put(ViewConnectionsTable.VIEW_PASSWORD,
                            Crypto.encrypt(c.getString(11)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String[] whereArgs = { String.valueOf(c.getLong(0)) };
                    // If both encryptions failed, values is empty and the row is skipped rather
                    // than updated with nothing.
                    if (values.size() > 0)
                        db.update(table, values, ViewConnectionsTable.ID + "=?",
                                whereArgs);
                    if (!c.moveToNext()) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
        } finally {
            c.close();
        }
    }
}
