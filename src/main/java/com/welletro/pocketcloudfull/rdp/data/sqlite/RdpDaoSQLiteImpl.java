/*
 * Stores non-automatic RDP connections in the "rdp_connections" SQLite table and upgrades that
 * table step by step in updateSchema. Each data method opens the database through openAndValidate,
 * runs one statement or query, and calls close in a finally block. Passwords go through
 * Crypto.encrypt when saved and Crypto.decrypt when read. createFromRow turns a row into an
 * RdpConnectionSQLiteImpl by fixed positions that follow getColumns. Compared with the automatic
 * table, this one adds a tsgwaddress column and has no mac or status columns.
 */
package com.welletro.pocketcloudfull.rdp.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.helper.DatabaseValidatingDao;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDao;
import com.welletro.pocketcloudfull.secure.Crypto;

import java.util.ArrayList;
import java.util.List;

public class RdpDaoSQLiteImpl extends DatabaseValidatingDao implements RdpDao
{
    /**
     * Table name used by every statement: the create, the alter steps, the password pass and all
     * data methods.
     */
    private static final String RDP_CONNECTIONS_TABLE = "rdp_connections";
    /**
     * Column names for the table. "resolution" has no constant and appears as a literal.
     */
    public class RdpConnectionsTable
    {
        public static final String ID = "id";
        public static final String ADDRESS = "address";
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
    
    private DatabaseManager dbManager;
    
    /**
     * Uses the no-argument DatabaseManager.getInstance. Any exception it throws reaches the
     * caller.
     */
    public RdpDaoSQLiteImpl() throws Exception
    {
        dbManager = DatabaseManager.getInstance();
    }
    
    /**
     * Uses the given manager for openAndValidate and close.
     */
    public RdpDaoSQLiteImpl(DatabaseManager dbManager)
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
        return "rdp";
    }
    
    @Override
    public int getSchemaVersion()
    {
        // updateSchema covers versions 0 through 4, so a table already at 5 gets no changes.
        return 5;
    }

    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion)
    {
        // Cases fall through so every later upgrade step runs too
        switch (currentSchemaVersion)
        {
        // Entry depends on the stored version, and each case falls into the next. From 3, nla is
        // added and then tsgwaddress. From 0, the table is created and every later step follows.
        case 0:
            String s = "CREATE TABLE " + RDP_CONNECTIONS_TABLE + " (" +
                    RdpConnectionsTable.ID + " integer primary key autoincrement, " +
                    RdpConnectionsTable.ADDRESS + " text, " +
                    RdpConnectionsTable.PORT + " text ," +
                    RdpConnectionsTable.USER + " text, " +
                    RdpConnectionsTable.PASSWORD + " text, " +
                    "resolution" + " integer, " +
                    RdpConnectionsTable.NAME + " text, " +
                    RdpConnectionsTable.CONSOLE + " integer, " +
                    RdpConnectionsTable.CREATION_DATE + " long)";
            
            db.execSQL(s);
        case 1:
            s = "ALTER TABLE " + RDP_CONNECTIONS_TABLE + " ADD " + RdpConnectionsTable.DOMAIN + " text";
            db.execSQL(s);
            // Existing rows receive 1033. The default is what lets SQLite add a NOT NULL column to
            // a table that already has rows.
            s = "ALTER TABLE " + RDP_CONNECTIONS_TABLE + " ADD " + RdpConnectionsTable.KEYBOARD_LAYOUT + " integer NOT NULL default (1033)";
            db.execSQL(s);
        case 2:
            // Runs before nla and tsgwaddress exist, so the pass reads getColumnsBeforeNla rather
            // than getColumns.
            obfuscatePasswordFields(db, RDP_CONNECTIONS_TABLE);

            // Drop leftover tables
            try
            {
                // Errors from dropping these two tables are swallowed so the upgrade carries on.
                db.execSQL("drop table if exists clouds");
                db.execSQL("drop table if exists beta");
            }
            catch (Exception e)
            {
                //ignore
            }

            try
            {
                // Uses the static instance rather than the dbManager field. A failure here is
                // printed and does not stop the later cases.
                DatabaseManager dbm = DatabaseManager.getInstance();
                dbm.upgradeBaseDB();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        case 3:
            s = "ALTER TABLE " + RDP_CONNECTIONS_TABLE + " ADD " + RdpConnectionsTable.NLA + " integer";
            db.execSQL(s);
        case 4:
            // Added without a default, so existing rows hold null here until they are saved again.
            s = "ALTER TABLE " + RDP_CONNECTIONS_TABLE + " ADD " + RdpConnectionsTable.TS_GATEWAY_ADDRESS + " text";
            db.execSQL(s);
        }
    }
    
    /**
     * Deletes every row through the null where clause. Unlike the automatic variant, failures
     * reach the caller after close.
     */
    @Override
    public void deleteAll()
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            db.delete(RDP_CONNECTIONS_TABLE, null, null);
        }
        finally
        {
            close();
        }
    }
    
    @Override
    public void save(RdpConnection conn)
    {
        // Automatic connections are skipped, so save stores only non-automatic ones.
        if(!conn.isAutomatic())
        {
            try
            {
                SQLiteDatabase db = openAndValidate();
                ContentValues values = new ContentValues();
                values.put(RdpConnectionsTable.ADDRESS, conn.getAddress());
                values.put(RdpConnectionsTable.PORT, conn.getPort());
                values.put(RdpConnectionsTable.USER, conn.getUser());
                
                //Obfuscate the password
                try
                {                
                    // If encryption throws, values has no password key. An update then keeps the
                    // stored password, and an insert leaves it null.
                    values.put(RdpConnectionsTable.PASSWORD, Crypto.encrypt(conn.getPassword()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                values.put(RdpConnectionsTable.NAME, conn.getName());
                values.put("resolution", conn.getResolution());
                values.put(RdpConnectionsTable.CONSOLE, conn.getConsole());
                values.put(RdpConnectionsTable.DOMAIN, conn.getDomain());
                values.put(RdpConnectionsTable.KEYBOARD_LAYOUT, conn.getKbLayout());
                values.put(RdpConnectionsTable.NLA, conn.getNla());
                values.put(RdpConnectionsTable.TS_GATEWAY_ADDRESS, conn.getTsgw_address());
                
                // An id of -1 from newImpl means the connection was never stored, so it is
                // inserted. Any other id updates the row with that id.
                if (conn.getId() != -1L)
                { //update
                    String[] whereArgs = new String[] { String.valueOf(conn.getId())};
                    values.put(RdpConnectionsTable.CREATION_DATE, conn.getCreationDate());
                    db.update(RDP_CONNECTIONS_TABLE, values, RdpConnectionsTable.ID + "=?", whereArgs);
                }
                else
                { //insert
                    // Inserts stamp the current time in milliseconds, while updates write back the
                    // connection's own creation date.
                    values.put(RdpConnectionsTable.CREATION_DATE, System.currentTimeMillis());
                    db.insert(RDP_CONNECTIONS_TABLE, null, values);
                }
                
            }
            finally
            {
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
            // Reading with getColumns fixes the order createFromRow depends on. An empty table
            // yields an empty list, not null.
            Cursor c = db.query(RDP_CONNECTIONS_TABLE, getColumns(), null, null, null, null, null);
            
            List<RdpConnection> connections = new ArrayList<RdpConnection>();
            try
            {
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
                // The cursor is closed before the outer finally closes the database.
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
     * Returns the row whose id equals the bound string, or null. Returning from inside the try
     * still closes the cursor and then the database.
     */
    @Override
    public RdpConnection getById(String id)
    {
        try
        {
            SQLiteDatabase db = openAndValidate();
            String[] whereArgs = new String[] { id };
            Cursor c = db.query(RDP_CONNECTIONS_TABLE, getColumns(), RdpConnectionsTable.ID + "=?", whereArgs, null, null, null);
            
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
        // Automatic connections are ignored, the same rule save follows.
        if(!delete.isAutomatic())
        {
            try
            {
                SQLiteDatabase db = openAndValidate();
                String[] whereArgs = new String[] { String.valueOf(delete.getId()) };
                db.delete(RDP_CONNECTIONS_TABLE, RdpConnectionsTable.ID + "=?", whereArgs);
            }
            finally
            {
                close();
            }
        }
    }
    
    //********************helpers********************************
    
    private String[] getColumnsBeforeNla()
    {
        String[] columns = {  RdpConnectionsTable.ID,
                RdpConnectionsTable.ADDRESS,
                RdpConnectionsTable.PORT,
                RdpConnectionsTable.USER,
                RdpConnectionsTable.PASSWORD,
                "resolution",
                RdpConnectionsTable.NAME,
                RdpConnectionsTable.CONSOLE,
                RdpConnectionsTable.CREATION_DATE,
                RdpConnectionsTable.DOMAIN,
                RdpConnectionsTable.KEYBOARD_LAYOUT
        };
        return columns;   
    }
    
    /**
     * createFromRow reads positions 0 through 12 from this list, so reordering or inserting an
     * entry needs the same change there.
     */
    private String[] getColumns()
    {
        String[] columns = {  RdpConnectionsTable.ID,
                              RdpConnectionsTable.ADDRESS,
                              RdpConnectionsTable.PORT,
                              RdpConnectionsTable.USER,
                              RdpConnectionsTable.PASSWORD,
                              "resolution",
                              RdpConnectionsTable.NAME,
                              RdpConnectionsTable.CONSOLE,
                              RdpConnectionsTable.CREATION_DATE,
                              RdpConnectionsTable.DOMAIN,
                              RdpConnectionsTable.KEYBOARD_LAYOUT, 
                              RdpConnectionsTable.NLA,
                              RdpConnectionsTable.TS_GATEWAY_ADDRESS
        };
        return columns;   
    }
    
    /**
     * Reads by position, following getColumns. For example, index 4 is password, 10 is kblayout
     * and 12 is tsgwaddress.
     */
    private RdpConnectionSQLiteImpl createFromRow(Cursor c)
    {
        RdpConnectionSQLiteImpl conn = new RdpConnectionSQLiteImpl();
        conn.setId(c.getLong(0));
        conn.setAddress(c.getString(1));
        conn.setPort(c.getString(2));
        conn.setUser(c.getString(3));
        try
        {
            // If decryption throws, the stack trace is printed, the password stays unset and the
            // other fields still load.
            conn.setPassword(Crypto.decrypt(c.getString(4)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        conn.setResolution(c.getInt(5));
        conn.setName(c.getString(6));
        conn.setConsole(c.getInt(7));
        conn.setCreationDate(c.getLong(8));
        conn.setDomain(c.getString(9));
        conn.setKbLayout(c.getInt(10));
        conn.setNla(c.getInt(11));
        conn.setTsgw_address(c.getString(12));
        return conn;
    }
    
    @Override
    public RdpConnection newImpl()
    {
        // The id of -1 marks the connection as unsaved, which makes save insert it.
        RdpConnection connection = new RdpConnectionSQLiteImpl();
        connection.setId(-1L);
        return connection;
    }
    
    /**
     * Rewrites each row's password through Crypto.encrypt, matching rows by the id at index 0. A
     * row whose password fails to encrypt is left as it is and the pass goes on. Any other
     * exception ends the pass silently and leaves later rows unchanged. The cursor is always
     * closed.
     */
    private void obfuscatePasswordFields(SQLiteDatabase db, String table)
    {
        Cursor c = db.query(table, getColumnsBeforeNla(), null, null, null, null, null);
        try
        {
            if (c.moveToFirst())
            {
                do
                {
                    ContentValues values = new ContentValues();
                    // Index 4 is password in getColumnsBeforeNla, so a change to that list must
                    // keep this index in step.
                    String encrypted = c.getString(4);
                    
                    try
                    {
                        values.put(RdpConnectionsTable.PASSWORD, Crypto.encrypt(encrypted));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    String[] whereArgs = new String[] { String.valueOf(c.getLong(0)) };
                    
                    
                    // values stays empty only when encryption threw, and such rows are left
                    // unchanged.
                    if (values.size() > 0)
                        db.update(table, values, RdpConnectionsTable.ID + "=?", whereArgs);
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
