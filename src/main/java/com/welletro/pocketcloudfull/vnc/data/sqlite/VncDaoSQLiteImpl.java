/*
 * Stores VNC connection records in one SQLite table. It creates and migrates that table through
 * the schema hooks that DatabaseValidatingDao uses, and maps rows to VncConnectionSQLiteImpl
 * objects. Each data method opens the database with openAndValidate, works on the table, and calls
 * close in a finally block, so the handle is released even when a query throws. Passwords go
 * through Crypto.encrypt on write and Crypto.decrypt on read. An id of -1, as set by newImpl,
 * marks a connection that has not been inserted yet.
 */
package com.welletro.pocketcloudfull.vnc.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfull.secure.Crypto;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.data.VncDao;

import java.util.ArrayList;
import java.util.List;

public class VncDaoSQLiteImpl extends DatabaseValidatingDao implements VncDao
{

    private DatabaseManager dbManager;
    private static final String VNC_CONNECTIONS_TABLE = "vnc_connections";

    public VncDaoSQLiteImpl() throws Exception
    {
        this.dbManager = DatabaseManager.getInstance();
    }

    public VncDaoSQLiteImpl(DatabaseManager dbManager)
    {
        this.dbManager = dbManager;
    }

    @Override
    public DatabaseManager getDatabaseManager()
    {
        return dbManager;
    }

    @Override
    public String getModuleName()
    {
        return "vnc";
    }

    @Override
    public int getSchemaVersion()
    {
        // Must match the highest version handled in updateSchema; raising it without adding a
        // matching case leaves the new steps unrun.
        return 3;
    }

    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion)
    {
        // Cases fall through, so a database at version 0 gets every step, one at 1 gets the column
        // additions and the password pass, and one at 2 gets only the os column and the password
        // pass.
        switch (currentSchemaVersion)
        {
        case 0:
            db.execSQL("CREATE TABLE vnc_connections (id integer primary key autoincrement, host text, port text, username text, password text);");
            // FALL THROUGH
        case 1:
            db.execSQL("ALTER TABLE vnc_connections ADD creationDate long");
            db.execSQL("ALTER TABLE vnc_connections ADD nickname text");
            // FALL THROUGH to version 2
        case 2:
            db.execSQL("ALTER TABLE vnc_connections ADD os integer default (0)");
            // This runs after the os column is added because the helper queries with getColumns,
            // which names os; on an older table that query would fail on the missing column.
            obfuscatePasswordFields(db, VNC_CONNECTIONS_TABLE);
            // FALL THROUGH
        default:
            break;
        }
    }

    @Override
    public void deleteAll()
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            db.execSQL("DELETE FROM " + VNC_CONNECTIONS_TABLE);
        }
        finally
        {
            close();
        }
    }

    @Override
    public void save(VncConnection conn)
    {
        // Automatic connections are never written, neither inserted nor updated.
        if (!conn.isAutomatic())
        {
            try
            {
                SQLiteDatabase db = openAndValidate();
                ContentValues values = new ContentValues();
                values.put("host", conn.getHost());
                values.put("port", conn.getPort());
                values.put("username", conn.getUsername());
                try
                {
                    // If encryption throws, the password key is left out of the values. An update
                    // then keeps the stored password, and an insert leaves the column null.
                    values.put("password", Crypto.encrypt(conn.getPassword()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                values.put("nickname", conn.getName());
                values.put("os", conn.getOs());
                // An id other than -1 is treated as an existing row; if no row has that id, the
                // update changes nothing and no insert happens.
                if (conn.getId() != -1)
                {
                    String[] whereArgs =
                    { String.valueOf(conn.getId()) };
                    // Updates keep the caller's creationDate, while new rows are stamped with the
                    // current time below.
                    values.put("creationDate", conn.getCreationDate());
                    db.update(VNC_CONNECTIONS_TABLE, values, "id=?", whereArgs);
                }
                else
                {
                    values.put("creationDate", System.currentTimeMillis());
                    db.insert(VNC_CONNECTIONS_TABLE, null, values);
                }
            }
            finally
            {
                close();
            }
        }
    }

    @Override
    public List<VncConnection> getAll()
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            Cursor c = db.query(VNC_CONNECTIONS_TABLE, getColumns(), null, null, null, null, null);
            List<VncConnection> connections = new ArrayList<VncConnection>();
            try
            {
                // An empty table gives an empty list, not null.
                if (c.moveToFirst())
                {
                    do
                    {
                        connections.add(createFromRow(c));
                    }
                    while (c.moveToNext());
                }
                return connections;
            }
            finally
            {
                c.close();
            }
        }
        finally
        {
            close();
        }
    }

    @Override
    public VncConnection getById(String id)
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            String[] whereArgs =
            { id };
            Cursor c = db.query(VNC_CONNECTIONS_TABLE, getColumns(), "id=?", whereArgs, null, null, null);
            try
            {
                // Only the first matching row is used; with no match the caller gets null.
                if (c.moveToFirst())
                {
                    return createFromRow(c);
                }
                else
                {
                    return null;
                }
            }
            finally
            {
                c.close();
            }

        }
        finally
        {
            close();
        }

    }

    @Override
    public void delete(VncConnection delete)
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            String[] whereArgs =
            { String.valueOf(delete.getId()) };
            // A connection still at id -1 matches no row, since autoincrement ids start at 1, so
            // nothing is deleted.
            db.delete(VNC_CONNECTIONS_TABLE, "id=?", whereArgs);
        }
        finally
        {
            close();
        }
    }

    /**
     * The order here fixes the cursor indices read in createFromRow and in the password pass;
     * reordering or inserting a column shifts every index.
     */
    private String[] getColumns()
    {
        String[] columns =
        { "id", "host", "port", "username", "password", "creationDate", "nickname", "os" };
        return columns;
    }

    private VncConnectionSQLiteImpl createFromRow(Cursor c)
    {

        VncConnectionSQLiteImpl conn = new VncConnectionSQLiteImpl();
        conn.setId(c.getLong(0));
        conn.setHost(c.getString(1));
        conn.setPort(c.getString(2));
        conn.setUsername(c.getString(3));
        try
        {
            // If decryption throws, the password is left unset on the returned object and the rest
            // of the row is still loaded.
            conn.setPassword(Crypto.decrypt(c.getString(4)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        conn.setCreationDate(c.getLong(5));
        conn.setName(c.getString(6));
        conn.setOs(c.getInt(7));
        return conn;
    }

    @Override
    public VncConnection newImpl()
    {
        VncConnection connection = new VncConnectionSQLiteImpl();
        connection.setId(-1);
        return connection;
    }
    
    private void obfuscatePasswordFields(SQLiteDatabase db, String table)
    {
        // Runs inside the upgrade on the database handle passed in, not through openAndValidate,
        // so it does not open or close anything itself.
        Cursor c = db.query(table, getColumns(), null, null, null, null, null);
        try
        {
            if (c.moveToFirst())
            {
                do
                {
                    ContentValues values = new ContentValues();
                    try
                    {
                        // Each row's current password text is read from index 4 and written back
                        // encrypted under the same id.
                        values.put("password", Crypto.encrypt(c.getString(4)));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    String[] whereArgs =
                    { String.valueOf(c.getLong(0)) };
                    // When encryption threw for this row, the values are empty and the row is
                    // skipped rather than updated with nothing.
                    if (values.size() > 0)
                        db.update(table, values, "id=?", whereArgs);
                }
                while (c.moveToNext());
            }

        }
        catch (Exception e)
        {
            // a failure stops the migration silently; remaining rows stay unchanged
        }
        finally
        {
            c.close();
        }
    }
}
