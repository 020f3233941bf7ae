/*
 * Keeps one shared SQLite database behind a lazily created singleton. The database holds a single
 * row of seven integer settings, named integer counters, named text values and an ordered text
 * log. Callers first get the instance with a Context, then call openDB before any read or write,
 * because the data methods use the db field that openDB fills. closeDB releases the helper once
 * every open has been matched. The nested helper creates the four tables when the file is first
 * created, and upgradeBaseDB separately rewrites entries in the CommonDb key-value store.
 */
package com.welletro.pocketcloudfull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.secure.Crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class is a database manager singleton class.
 * It offers the reading and writing on the sqlite
 * database.
 * 
 */

public class DatabaseManager {
	private DatabaseHelper dbHelper;
    /**
     * Volatile so the unlocked null check in getInstance(Context) sees a fully built object once
     * another thread has assigned it.
     */
    private static volatile DatabaseManager INSTANCE = null;
    /**
     * Guards instance creation in getInstance(Context), and the open count and db field in openDB,
     * closeDB and getDB; the no-argument getInstance locks on the class instead.
     */
    private static Object LOCK_OBJ = new Object();
    /**
     * Null until the first openDB; the query and write methods dereference it directly, so calling
     * them before openDB throws.
     */
    private SQLiteDatabase db = null;
    /**
     * Reference count of openDB calls not yet matched by closeDB: the database is fetched when it
     * rises from zero and the helper is closed when it falls back to zero.
     */
    private volatile int openConnections = 0;
    private final Context context;
    
    private DatabaseManager(Context context){
    	this.context = context;
    	dbHelper = new DatabaseHelper(this.context);
    }
    
    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from building two managers. The context
     * passed on later calls is ignored, and Crypto receives the context only once, on first
     * creation.
     */
    static public DatabaseManager getInstance(Context context) {
    	if(INSTANCE == null) {
            synchronized (LOCK_OBJ) {
                if(INSTANCE == null){
                    INSTANCE = new DatabaseManager(context);
                    Crypto.getObfuscatorInstance(context);
                }
            }
        }
        return INSTANCE;
    }

  	/**
  	 * For callers without a Context; it works only after getInstance(Context) has run and throws
  	 * otherwise.
  	 */
  	public static synchronized DatabaseManager getInstance() throws Exception{
		if (INSTANCE == null) {
			throw new Exception("Database must be initialized with a context first");
		}else{
			return INSTANCE;
		}
	}
	
    /**
     * Only a caller that finds the count at zero asks the helper for the writable database, and
     * failures are logged rather than thrown, so db may stay null. Every caller increments the
     * count, so each openDB must be paired with exactly one closeDB.
     */
    public void openDB() {
		synchronized (LOCK_OBJ) {
			if (openConnections == 0) {
				int tries = 0;
				do {
					++tries;
					try {
						db = dbHelper.getWritableDatabase();
					} catch (Exception e) {
						LogWrapper.e(getClass().getName() + ":" + e.getMessage());
					}
				} while (tries < 10);
			}
			openConnections++;
		}
    }

    /**
     * Example: two openDB calls followed by two closeDB calls close the helper only on the second
     * close.
     */
    public void closeDB() {
		synchronized (LOCK_OBJ) {
				openConnections--;
			if (openConnections == 0) {
				dbHelper.close();
			}
		}
    }

    public SQLiteDatabase getDB() {
		synchronized (LOCK_OBJ) {
			return db;
		}
    }
    
    /**
     * Creates the schema the first time the file is opened; with version 1 and an empty onUpgrade,
     * no schema change is ever applied to an existing file.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        // ctor
        DatabaseHelper(final Context context) {
            super(context, "wyse.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// (wallpaper | win_drag | menu_anim | themes | hq_fonts | tap_sound | auto_keyboard)
        	// defaults:  0 | 0 | 0 | 0 | 0 | 1 | 1
            createAndPopulateIfNotExists(db, "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'", 
        		"create table settings (id integer primary key autoincrement, wallpaper integer, win_drag integer, menu_anim integer, themes integer, hq_fonts integer, tap_sound integer, auto_keyboard integer)", 
        		"insert into settings (wallpaper, win_drag, menu_anim, themes, hq_fonts, tap_sound, auto_keyboard) values (0, 0, 0, 0, 0, 1, 1)");
            // counters
            createAndPopulateIfNotExists(db, "SELECT name FROM sqlite_master WHERE type='table' AND name='counters'", 
        		"create table counters (id integer primary key autoincrement, title text, val integer)", 
        		null);
            // stat_values
            createAndPopulateIfNotExists(db, "SELECT name FROM sqlite_master WHERE type='table' AND name='stat_values'", 
            		"create table stat_values (id integer primary key autoincrement, title text, val text)", 
            		null);
            // stat_logs
            createAndPopulateIfNotExists(db, "SELECT name FROM sqlite_master WHERE type='table' AND name='stat_logs'", 
            		"create table stat_logs (id integer primary key autoincrement, val text)", 
            		null);
            
        }

        /**
         * The create statement, then the optional populate statement, run only when the check
         * query returns no rows, that is when the table is absent from sqlite_master. The cursor
         * is closed in finally even if a statement throws, and with populateSQL null the table
         * starts empty.
         */
        private synchronized void createAndPopulateIfNotExists(SQLiteDatabase db, String checkSQL, String createSQL, String populateSQL){
        	Cursor d = db.rawQuery(checkSQL, null);
        	try{
        		if (d.getCount() == 0) {
        			if(createSQL != null)
        				db.execSQL(createSQL);
        			if(populateSQL != null)
        				db.execSQL(populateSQL);
        		}
        	}finally{
        		d.close();
        	}
        }

        /**
         * No migration steps; raising the version in the constructor would leave existing tables
         * as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
        }
    }

    /**
     * Reads only the first settings row into a seven-element list in column order after id
     * (wallpaper at index 0 through auto_keyboard at 6), and stores that row's id in
     * Aux.settings_id for saveSettings. An empty table or an SQLException gives an empty list and
     * leaves the id untouched.
     */
    public ArrayList<Integer> getSettings(){
    	ArrayList<Integer> settings = new ArrayList<Integer>();
        try {
            final Cursor c = db.query("settings", null, null, null, null,
                    null, null);
            try {
                if (c.moveToFirst()) {
                	Aux.settings_id = c.getLong(0);
                	// 1, 2, 3, 4, 5, 6, 7
                	settings.add(0, c.getInt(1));
                	settings.add(1, c.getInt(2));
                	settings.add(2, c.getInt(3));
                	settings.add(3, c.getInt(4));
                	settings.add(4, c.getInt(5));
                	settings.add(5, c.getInt(6));
                	settings.add(6, c.getInt(7));
                }
            } finally {
                c.close();
            }
        } catch (SQLException e) {
        	LogWrapper.e(this.getClass().getName() + ":" + e.getMessage());
        }
        return settings;
    }
    
    /**
     * Writes Aux.settings back in the same index order getSettings uses, into the row whose id
     * getSettings last recorded. It returns false when no row matched, and Aux.settings needs at
     * least seven entries or get throws.
     */
    public boolean saveSettings(){
    	ContentValues values = new ContentValues();
    	String[] where = { Long.toString(Aux.settings_id)};
    	values.put("wallpaper", Aux.settings.get(0));
    	values.put("win_drag", Aux.settings.get(1));
    	values.put("menu_anim", Aux.settings.get(2));
    	values.put("themes", Aux.settings.get(3));
    	values.put("hq_fonts", Aux.settings.get(4));
    	values.put("tap_sound", Aux.settings.get(5));
    	values.put("auto_keyboard", Aux.settings.get(6));
    	return db.update("settings", values, "id=?", where)>0;
    }
    
    /**
     * Upsert keyed by title: an existing counter gets weight added (stored 3 with weight 2 becomes
     * 5), otherwise a new row starts at weight. Titles are not unique in the schema, so the update
     * changes every row with that title.
     */
    public void incrementCounter(String label, int weight){
    	ContentValues values = new ContentValues();
    	values.put("title", label);
    	String[] where = { label};
    	Cursor c = db.query("counters", null, "title=?", where, null, null, null);
    	try{
    		if(c.moveToFirst()){
    			values.put("val", c.getInt(c.getColumnIndex("val")) + weight);
    			db.update("counters", values, "title=?", where);
    		}else{
    			values.put("val", weight);
    			db.insert("counters", null, values);
    		}
    	}finally{
    		c.close();
    	}
    }

	/**
	 * Maps each title to its value; if several rows share a title, the last row read wins. An
	 * empty table gives an empty map.
	 */
	public Map<String,Integer> retrieveCounters() {
		Map<String,Integer> map = new HashMap<String,Integer>();
    	String[] columns = { "title", "val" };
		Cursor c = db.query("counters", columns, null, null, null, null, null);
		try{
			if(c.moveToFirst()){
				do{
					map.put(c.getString(0), c.getInt(1));
				}while(c.moveToNext());
			}
		}finally{
			c.close();
		}
		return map;
    }

	public void resetCounters() {
		db.delete("counters", null, null);
	}

	/**
	 * Same lookup-then-update-or-insert pattern as incrementCounter, but the stored text is
	 * replaced rather than added to.
	 */
	public void setValue(String title, String value) {
    	ContentValues values = new ContentValues();
    	values.put("title", title);
    	values.put("val", value);
    	String[] where = { title };
    	String[] columns = { "val" };
    	Cursor c = db.query("stat_values", columns, "title=?", where, null, null, null);
    	try{
    		if(c.moveToFirst()){
    			db.update("stat_values", values, "title=?", where);
    		}else{
    			db.insert("stat_values", null, values);
    		}
    	}finally{
    		c.close();
    	}
	}
	
	/**
	 * Title-to-text map of every stat value; duplicate titles collapse to the last row read.
	 */
	public Map<String,String> retrieveValues() {
		Map<String,String> map = new HashMap<String,String>();
		String[] columns = {"title", "val"};
		Cursor c = db.query("stat_values", columns, null, null, null, null, null);
		try{
			if(c.moveToFirst()){
				do{
					map.put(c.getString(0), c.getString(1));
				}while(c.moveToNext());
			}
		}finally{
			c.close();
		}
		return map;
	}

	public void resetValues() {
		db.delete("stat_values", null, null);
	}

	/**
	 * Appends one row; retrieveLogs returns the rows ordered by the autoincrement id, which is
	 * insertion order.
	 */
	public void log(String obj) {
		ContentValues values = new ContentValues();
		values.put("val", obj);
		db.insert("stat_logs", null, values);
	}
	
	/**
	 * Ordering by id returns the entries oldest first; an empty table gives an empty list.
	 */
	public List<String> retrieveLogs() {
		List<String> logs = new ArrayList<String>();
		String[] columns = {"val"};
		Cursor c = db.query("stat_logs", columns, null, null, null, null, "id");
		try{
			if(c.moveToFirst()){
				do{
					logs.add(c.getString(0));
				}while(c.moveToNext());
			}
		}finally{
			c.close();
		}
		return logs;
	}
	
	public void resetLogs() {
		db.delete("stat_logs", null, null);
	}
	
	/**
	 * Resets the "Show New Features" flag to 0. When both stored credential strings exist, each is
	 * overwritten in place with its Crypto.encrypt result. An exception is printed, and whatever
	 * was already written stays.
	 */
	public synchronized void upgradeBaseDB(){
		CommonDb.setKeyValueInt(this.context, "Show New Features", 0);
		String G_username = CommonDb.getKeyValueString(this.context, "Google Username");
		String G_password = CommonDb.getKeyValueString(this.context, "Google Password");
		
		if(G_username!=null && G_password!=null){
			try {
				CommonDb.setKeyValueString(this.context, "Google Username", Crypto.encrypt(G_username));
				CommonDb.setKeyValueString(this.context, "Google Password", Crypto.encrypt(G_password));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}
