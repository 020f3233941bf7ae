/*
 * Keeps a table that links email addresses to connection ids and types, stored under the module
 * name "emailtoconnection". The base class's openAndValidate opens the database, creates the
 * shared version and key/value tables and calls updateSchema when the stored version is below
 * getSchemaVersion. deleteAll goes through that step and closes the database afterwards, even when
 * the delete throws.
 */
package com.welletro.pocketcloudfull.helper;

import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;

public class EmailToConnectionImpl extends DatabaseValidatingDao 
{
	final private static String EMAIL_TO_CONNECTIONS_TABLE = "email_to_connections";
	private DatabaseManager dbManager;

	public EmailToConnectionImpl() throws Exception
	{
		dbManager = DatabaseManager.getInstance();
	}
	
	/**
	 * Use for setting the DatabaseManager if you are not using the default.
	 * @param myDB   - the DatabaseManager to use
	 */
	public EmailToConnectionImpl(DatabaseManager myDB)
	{
		dbManager = myDB;
	}

	@Override
	public DatabaseManager getDatabaseManager() 
	{
		return dbManager;
	}

	@Override
	public String getModuleName() 
	{
		// The base class uses this string both to find this module's version row and to prefix its
		// key names, so renaming it makes an existing database look unversioned.
		return "emailtoconnection";
	}

	@Override
	public int getSchemaVersion() 
	{
		return 1;
	}

	@Override
	public void updateSchema(SQLiteDatabase database, int currVersion) 
	{
		// Called only when the stored version is below 1, so a fresh database (version 0) creates
		// the table once; with no break, any case added after 0 would also run for it.
		switch(currVersion)
		{
		case 0:
			database.execSQL("CREATE TABLE " + EMAIL_TO_CONNECTIONS_TABLE + " " +
					"(id integer primary key autoincrement, " +
					"email text, " +
					"connectionid integer," +
					"type integer)");
		}
	}

	public void deleteAll()
	{
		try
		{
			SQLiteDatabase database = openAndValidate();
			//Delete everybody.
			database.delete(EMAIL_TO_CONNECTIONS_TABLE, null, null);
		}
		finally
		{
			close();
		}
	}
}
