/*
 * Stores automatic RDP connections in the "automatic_rdp_connections" SQLite table, reached
 * through a DatabaseManager, and builds that table up step by step in updateSchema. Each data
 * method opens the database with openAndValidate, runs one query, insert, update or delete, and
 * calls close in a finally block. save and delete act only on connections whose isAutomatic() is
 * true and ignore all others. Passwords go through Crypto.encrypt when written and Crypto.decrypt
 * when read. createFromRow turns rows into RdpConnectionMemoryImpl objects by fixed column
 * positions, and those positions follow the order in getColumns.
 */
package com.welletro.pocketcloudfull.rdp.data.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDao;
import com.welletro.pocketcloudfull.secure.Crypto;

import java.util.ArrayList;
import java.util.List;

public class RdpDaoMemoryImpl extends DatabaseValidatingDao implements RdpDao
{
    /**
     * Table name used by every query, by the create statement and by the password pass in the
     * schema upgrade.
     */
    private static final String AUTOMATIC_RDP_CONNECTIONS_TABLE = "automatic_rdp_connections";
    /**
     * Column names for the table. The "resolution" column has no constant here and is written as a
     * literal wherever it is used.
     */
    public class AutomaticRdpConnectionsTable
    {
        public static final String ID = "id";
        public static final String ADDRESS = "address";
        public static final String MAC = "mac";
        public static final String STATUS = "status";
        public static final String PORT = "port";
        public static final String USER = "user";
        public static final String PASSWORD = "password";
        public static final String NAME = "name";
        public static final String CONSOLE = "console";
        public static final String CREATION_DATE = "creationDate";
        public static final String KEYBOARD_LAYOUT = "kblayout";
        public static final String DOMAIN = "domain";
        public static final String NLA = "nla";
        public static final String TS_GATEWAY_ADDRESS = "tsgwaddress";
    }
    
    /**
     * Supplies the database to openAndValidate and close through getDatabaseManager. Set once by
     * whichever constructor runs.
     */
    private DatabaseManager dbManager;
    
    /**
     * Takes the shared instance that DatabaseManager.getInstance returns for the given context.
     */
    public RdpDaoMemoryImpl(Context context) throws Exception
    {
        dbManager = DatabaseManager.getInstance(context);
    }
    
    public RdpDaoMemoryImpl(DatabaseManager dbManager) throws Exception
    {
        this.dbManager = dbManager;
    }
    
    @Override
    public DatabaseManager getDatabaseManager()
    {
        return dbManager;
    }
    
    /**
     * Unlike the other data methods here, any failure is caught and only logged instead of thrown.
     * close still runs in finally.
     */
    @Override
    public void deleteAll()
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            // Passing null for the where clause and its arguments deletes every row in the table.
            db.delete(AUTOMATIC_RDP_CONNECTIONS_TABLE, null, null);
        }
        catch (Exception e)
        {
            LogWrapper.e("Error in " + this.getClass().getName() + ", database delete failed.");
        }
        finally
        {
            close();
        }
    }
    
    @Override
    public void save(RdpConnection conn)
    {
        // Only automatic connections belong in this table. For any other connection, save returns
        // without touching the database.
        if(conn.isAutomatic())
        {
            try
            {
                SQLiteDatabase db = openAndValidate();
                ContentValues values = new ContentValues();
                values.put(AutomaticRdpConnectionsTable.ADDRESS, conn.getAddress());
                values.put(AutomaticRdpConnectionsTable.MAC, conn.getMACAddress());
                values.put(AutomaticRdpConnectionsTable.STATUS, conn.getStatus());
                values.put(AutomaticRdpConnectionsTable.PORT, conn.getPort());
                values.put(AutomaticRdpConnectionsTable.USER, conn.getUser());

                //Obfuscate the password
                try
                {
                    // If encryption throws, values has no password key. An update then keeps the
                    // stored password, and an insert leaves the column null.
                    values.put(AutomaticRdpConnectionsTable.PASSWORD, Crypto.encrypt(conn.getPassword()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                values.put(AutomaticRdpConnectionsTable.NAME, conn.getName());
                // Written under the literal column name, matching the create statement and
                // getColumns.
                values.put("resolution", conn.getResolution());
                values.put(AutomaticRdpConnectionsTable.CONSOLE, conn.getConsole());
                values.put(AutomaticRdpConnectionsTable.DOMAIN, conn.getDomain());
                values.put(AutomaticRdpConnectionsTable.KEYBOARD_LAYOUT, conn.getKbLayout());
                values.put(AutomaticRdpConnectionsTable.NLA, conn.getNla());

                // An id of -1, as set by newImpl, marks a connection that has never been stored
                // and leads to an insert. Any other id is taken as an existing row to update.
                if (conn.getId() != -1L)
                { //update
                    String[] whereArgs = new String[] { String.valueOf(conn.getId())};
                    // On update, the creation date comes from the connection object, so the time
                    // stamped at insert is written back as it was read unless the object changed
                    // it.
                    values.put(AutomaticRdpConnectionsTable.CREATION_DATE, conn.getCreationDate());
                    db.update(AUTOMATIC_RDP_CONNECTIONS_TABLE, values, AutomaticRdpConnectionsTable.ID + "=?", whereArgs);
                }
                else
                { //insert
                    // New rows are stamped with the current time in milliseconds since the epoch.
                    values.put(AutomaticRdpConnectionsTable.CREATION_DATE, System.currentTimeMillis());
                    db.insert(AUTOMATIC_RDP_CONNECTIONS_TABLE, null, values);
                }

            }
            finally
            {
                // There is no catch here, so failures reach the caller after close has run.
                close();
            }
        }
    }
    
    @Override
    public List<RdpConnection> getAll()
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            // Selecting with getColumns fixes the column order that createFromRow reads by
            // position.
            Cursor c = db.query(AUTOMATIC_RDP_CONNECTIONS_TABLE, getColumns(), null, null, null, null, null);
            
            List<RdpConnection> connections = new ArrayList<RdpConnection>();
            try
            {
                // moveToFirst returns false on an empty result, so an empty table gives an empty
                // list rather than null.
                if (c.moveToFirst())
                {
                    do
                    {
                        connections.add(createFromRow(c));
                    }while (c.moveToNext());
                }
            } 
            finally
            {
                // The cursor is closed before the outer finally calls close, so it never outlives
                // the database handle.
                c.close();
            }
            return connections;
        }
        finally
        {
            close();
        }
    }
    
    
    
    /**
     * Returns the first row whose mac column equals the argument, or null if none matches. The
     * query has no ordering, so if several rows match, which one comes first is up to SQLite.
     */
    public RdpConnection getByMAC(String mac)
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            // The value is bound as an argument to "=?" rather than pasted into the SQL text.
            String[] whereArgs = new String[] { mac };
            Cursor c = db.query(AUTOMATIC_RDP_CONNECTIONS_TABLE, getColumns(), AutomaticRdpConnectionsTable.MAC + "=?", whereArgs, null, null, null);
            
            try
            {
                if (c.moveToFirst())
                {
                    // Returning here still runs both finally blocks, closing the cursor first and
                    // then the database.
                    return createFromRow(c);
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
        return null;
    }
    
    /**
     * Same lookup as getByMAC, but on the address column: it returns the first match or null.
     */
    public RdpConnection getByHost(String host)
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            String[] whereArgs = new String[] { host };
            Cursor c = db.query(AUTOMATIC_RDP_CONNECTIONS_TABLE, getColumns(), AutomaticRdpConnectionsTable.ADDRESS + "=?", whereArgs, null, null, null);
            
            try
            {
                if (c.moveToFirst())
                {
                    return createFromRow(c);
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
        return null;
    }    

    
    /**
     * Looks up one row by primary key, binding the id as a string where argument. Returns null
     * when no row has that id.
     */
    @Override
    public RdpConnection getById(String id)
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            String[] whereArgs = new String[] { id };
            Cursor c = db.query(AUTOMATIC_RDP_CONNECTIONS_TABLE, getColumns(), AutomaticRdpConnectionsTable.ID + "=?", whereArgs, null, null, null);
            
            try
            {
                if (c.moveToFirst())
                {
                    return createFromRow(c);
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
        return null;
    }
    
    @Override
    public void delete(RdpConnection delete)
    {
        // Non-automatic connections are ignored, the same rule save follows.
        if(delete.isAutomatic())
        {
            try
            {
                SQLiteDatabase db = openAndValidate();
                // The id is turned into text for the where argument. An unsaved connection with id
                // -1 matches no row, since autoincrement ids are positive.
                String[] whereArgs = new String[] { String.valueOf(delete.getId()) };
                db.delete(AUTOMATIC_RDP_CONNECTIONS_TABLE, AutomaticRdpConnectionsTable.ID + "=?", whereArgs);
            }
            finally
            {
                close();
            }
        }
    }
    
    //********************helpers********************************
    
    private String[] getColumnsBeforeDomainAndNla()
    {
        // Matches the table after the schema 1 step, before domain and nla exist. The password
        // pass in updateSchema case 2 runs at that point, and querying getColumns there would fail
        // on the missing columns.
        String[] columns = {  AutomaticRdpConnectionsTable.ID,
                AutomaticRdpConnectionsTable.ADDRESS,
                AutomaticRdpConnectionsTable.MAC,
                AutomaticRdpConnectionsTable.STATUS,
                AutomaticRdpConnectionsTable.PORT,
                AutomaticRdpConnectionsTable.USER,
                AutomaticRdpConnectionsTable.PASSWORD,
                "resolution",
                AutomaticRdpConnectionsTable.NAME,
                AutomaticRdpConnectionsTable.CONSOLE,
                AutomaticRdpConnectionsTable.CREATION_DATE,
                AutomaticRdpConnectionsTable.KEYBOARD_LAYOUT
        };
        return columns;   
    }

    /**
     * Full column list for reads. createFromRow reads positions 0 to 13 from this list, so adding
     * or reordering entries must be matched there.
     */
    private String[] getColumns()
    {
        String[] columns = {  AutomaticRdpConnectionsTable.ID,
                              AutomaticRdpConnectionsTable.ADDRESS,
                              AutomaticRdpConnectionsTable.MAC,
                              AutomaticRdpConnectionsTable.STATUS,
                              AutomaticRdpConnectionsTable.PORT,
                              AutomaticRdpConnectionsTable.USER,
                              AutomaticRdpConnectionsTable.PASSWORD,
                              "resolution",
                              AutomaticRdpConnectionsTable.NAME,
                              AutomaticRdpConnectionsTable.CONSOLE,
                              AutomaticRdpConnectionsTable.CREATION_DATE,
                              AutomaticRdpConnectionsTable.KEYBOARD_LAYOUT,
                              AutomaticRdpConnectionsTable.DOMAIN,
                              AutomaticRdpConnectionsTable.NLA
        };
        return columns;   
    }
    
    /**
     * Maps the current cursor row to a connection by position, following getColumns. For example,
     * index 2 is mac and index 12 is domain.
     */
    private RdpConnection createFromRow(Cursor c)
    {
        RdpConnection conn = new RdpConnectionMemoryImpl();
        conn.setId(c.getLong(0));
        conn.setAddress(c.getString(1));
        conn.setMACAddress(c.getString(2));
        conn.setStatus(c.getString(3));
        conn.setPort(c.getString(4));
        conn.setUser(c.getString(5));
        try
        {
            // If decryption throws, the stack trace is printed and the password stays unset, while
            // the remaining fields still load.
            conn.setPassword(Crypto.decrypt(c.getString(6)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        conn.setResolution(c.getInt(7));
        conn.setName(c.getString(8));
        conn.setConsole(c.getInt(9)); 
        conn.setCreationDate(c.getLong(10));
        conn.setKbLayout(c.getInt(11));
        conn.setDomain(c.getString(12));
        conn.setNla(c.getInt(13));
        return conn;
    }
    
    /**
     * Creates an unsaved connection. Its id of -1 is the marker that makes save insert instead of
     * update.
     */
    @Override
    public RdpConnection newImpl()
    {
        RdpConnection connection = new RdpConnectionMemoryImpl();
        connection.setId(-1L);
        return connection;
    }
    
    //**************Database Upgrading logic*********************
    @Override
    public String getModuleName()
    {
        return "automatic_rdp";
    }
    
    /**
     * updateSchema has no case for 4, so a table already at this version gets no changes.
     */
    @Override
    public int getSchemaVersion()
    {
        return 4;
    }
    
    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion)
    {
        // Cases fall through so every later upgrade step runs too
        switch (currentSchemaVersion)
        {
        // Entry depends on the stored version, and each case falls into the next. From 2, the
        // password pass runs and case 3 then adds domain and nla. From 0, the table is created and
        // every later step follows.
        case 0:
            String s = "CREATE TABLE " + AUTOMATIC_RDP_CONNECTIONS_TABLE + " (" +
                    AutomaticRdpConnectionsTable.ID + " integer primary key autoincrement, " +
                    AutomaticRdpConnectionsTable.ADDRESS + " text, " +
                    AutomaticRdpConnectionsTable.MAC + " text, " +
                    AutomaticRdpConnectionsTable.STATUS + " text, " +
                    AutomaticRdpConnectionsTable.PORT + " text," +
                    AutomaticRdpConnectionsTable.USER + " text, " +
                    AutomaticRdpConnectionsTable.PASSWORD + " text, " +
                    "resolution" + " integer, " +
                    AutomaticRdpConnectionsTable.NAME + " text, " +
                    AutomaticRdpConnectionsTable.CONSOLE + " integer, " +
                    AutomaticRdpConnectionsTable.CREATION_DATE + " long)";
            db.execSQL(s);
        case 1:
            // SQLite accepts a NOT NULL column on ADD here only because a default is given.
            // Existing rows receive 1033.
            s = "ALTER TABLE " + AUTOMATIC_RDP_CONNECTIONS_TABLE + " ADD " + AutomaticRdpConnectionsTable.KEYBOARD_LAYOUT + " integer NOT NULL default  (1033)";
            db.execSQL(s);
        case 2:
            // Runs while the table still lacks domain and nla, which is why the pass queries
            // getColumnsBeforeDomainAndNla.
            obfuscatePasswordFields(db, AUTOMATIC_RDP_CONNECTIONS_TABLE);
        case 3:
            // domain and nla are added without defaults, so rows from before this step hold null
            // in both.
            s = "ALTER TABLE " + AUTOMATIC_RDP_CONNECTIONS_TABLE + " ADD " + AutomaticRdpConnectionsTable.DOMAIN + " text";
            db.execSQL(s);
            s = "ALTER TABLE " + AUTOMATIC_RDP_CONNECTIONS_TABLE + " ADD " + AutomaticRdpConnectionsTable.NLA + " integer";
            db.execSQL(s);
        }
    }
    
    /**
     * Rewrites each row's password column through Crypto.encrypt, matching rows by id, with column
     * positions looked up by name. A row whose password fails to encrypt is left as it is. Any
     * other exception ends the pass silently and leaves the remaining rows unchanged. The cursor
     * is still closed.
     */
    private void obfuscatePasswordFields(SQLiteDatabase db, String table)
    {
        // Each row is updated by its own id, so the result order of this query does not matter.
        Cursor c = db.query(table, getColumnsBeforeDomainAndNla(), null, null, null, null, null);
        try
        {
            if (c.moveToFirst())
            {
                do
                {
                    ContentValues values = new ContentValues();
                    // The column index is looked up by name, so the order of the column list does
                    // not matter here.
                    int row = c.getColumnIndex(AutomaticRdpConnectionsTable.PASSWORD);
                    String encrypted = c.getString(row);
                    
                    try
                    {
                        values.put(AutomaticRdpConnectionsTable.PASSWORD, Crypto.encrypt(encrypted));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    row = c.getColumnIndex(AutomaticRdpConnectionsTable.ID);
                    String[] whereArgs = new String[] { String.valueOf(c.getLong(row)) };
                    
                    
                    // values is empty only when encryption threw, and such a row is skipped.
                    if (values.size() > 0)
                        db.update(table, values, AutomaticRdpConnectionsTable.ID + "=?", whereArgs);
                }while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            c.close();
        }
    }
}
