package com.welletro.pocketcloudfull.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welletro.pocketcloudfull.DatabaseManager;

public abstract class DatabaseValidatingDao 
{
	/**
	 * Every module shares these two tables. Rows are told apart by the module name, so each
	 * subclass needs a distinct getModuleName().
	 */
	public static final String TABLE_MODULE_VERSIONS = "module_versions";
	public static final String TABLE_KEYVALUE_PAIRS = "key_value_pairs";
	public static final String CREATE_VERSION_TABLE = "CREATE TABLE module_versions " +
			"(id integer primary key autoincrement, " +
			"module_name text, " +
			"module_version integer)";
	public static final String CREATE_KEYVALUE_TABLE = "CREATE TABLE key_value_pairs " +
			"(id integer primary key autoincrement, " +
			"key_name text, " +
			"key_value text)";

	public static final String CHECK_VERSION_TABLE_EXISTS =
			"SELECT name FROM sqlite_master WHERE type='table' AND name='module_versions'";
	public static final String CHECK_KEYVALUE_TABLE_EXISTS =
			"SELECT name FROM sqlite_master WHERE type='table' AND name='key_value_pairs'";
	/**
	 * These flags belong to the instance, so a fresh DAO checks sqlite_master again on its first
	 * open.
	 */
	private boolean keyValueTableValidated = false;
	private boolean versionTableValidated  = false;
	private boolean schemaValidated        = false;

	public abstract DatabaseManager getDatabaseManager();

	public abstract int getSchemaVersion();

	public abstract String getModuleName();

	/**
	 * Called with the stored version, which is 0 when the module has no version row yet. It must
	 * bring the schema up to getSchemaVersion(). The new version is recorded only after this
	 * returns.
	 */
	public abstract void updateSchema(SQLiteDatabase database, int currVersion);

	public void close()
	{
		getDatabaseManager().closeDB();
	}


	/**
	 * Reads a key value pair stored in the database for this module.
	 * @param name   - the key name, prefixed with the module name when stored
	 * @return       - the current string value of this key/value pair, or null
	 */
	public String getKeyValue(String name)
	{
		/* You'll notice there's no promise of resiliancy!
       * This really is meant as a "make your life easy" call. So,
       * fail if we can't find it.
       */

		// A null database from openAndValidate() fails inside this try, as does a failed
		// validation. It is logged and yields null, as does a missing key.
		try
		{
			SQLiteDatabase database = openAndValidate();
			// Keys are stored as "<module>_<name>", so "host" in module "emailtoconnection" is
			// looked up as "emailtoconnection_host".
			String[] theSelection = {getModuleName() + "_" + name};
			Cursor cursor = database.query(
					TABLE_KEYVALUE_PAIRS, null, "key_name=?", theSelection, null, null, null);
			try
			{
				if(cursor.moveToFirst())
				{
					// Index 2 is key_value, after id and key_name in CREATE_KEYVALUE_TABLE.
					return cursor.getString(2);
				}
			}
			finally
			{
				cursor.close();
			}

			return null;

		}
		catch(Exception e)
		{
			LogWrapper.e(getClass().getName() + ":" + e.getMessage());
			return null;
		}
		finally
		{
			// The database is closed after every read, even one that failed.
			close();
		}
	}

	/**
	 * Sets a key value.
	 * @param name     - The name of the setting.
	 * @param newVal   - The value for what we are saving. This can be anything that needs to
	 *                   be converted to string, of course.
	 */
	public void setKeyValue(String name, String newVal)
	{
		// Unlike getKeyValue, this has no catch, so a failed open or query reaches the caller.
		try
		{
			SQLiteDatabase database = openAndValidate();
			ContentValues values = new ContentValues();
			values.put("key_name", getModuleName() + "_" + name);
			values.put("key_value", newVal);

			String[] selection = {getModuleName() + "_" + name};

			Cursor testCursor = database.query(
					TABLE_KEYVALUE_PAIRS, null, "key_name=?", selection, null, null, null);
			try
			{
				// The key is looked up first and then updated or inserted. Without this check a
				// repeated set would add a second row for the same key.
				if(testCursor.moveToFirst())
				{
					//update
					database.update(TABLE_KEYVALUE_PAIRS, values, "key_name=?", selection);

				}
				else
				{
					//insert
					database.insert(TABLE_KEYVALUE_PAIRS, null, values);
				}
			}
			finally
			{
				testCursor.close();
			}
		}
		finally
		{
			close();
		}
		return;
	}
	/**
	 * Opens the database and, once per instance, creates the shared tables and runs the module's
	 * schema upgrade. Returns null if ten open attempts all throw SQLiteException.
	 */
	public SQLiteDatabase openAndValidate()
	{
		DatabaseManager dbManager = getDatabaseManager();
		boolean openToggle = false;
		int i = 0;
		//Repeat calls to opening the database until
		//it is opened, giving up after 10 attempts.
		do
		{
			i++;
			try
			{
				dbManager.openDB(); //attempt to open the database.
				openToggle = true;
			}
			catch(SQLiteException e)
			{
				// The tenth failure gives up without logging. Earlier failures are logged and
				// retried at once, with no delay.
				if(i == 10)
					return null;
				LogWrapper.e(getClass().getName() + ":" + e.getMessage());
			}
		} while(openToggle == false);

		/* In this case, if we have previously validated the schema, there is no need to re-run this code. */
		if(schemaValidated)
			return dbManager.getDB();

		//See if we need to create the version table.
		if(!versionTableValidated)
		{
			Cursor testCursor = dbManager.getDB().rawQuery(CHECK_VERSION_TABLE_EXISTS, null);

			try
			{
				// An empty result means the table is missing. Once it exists, or has been created
				// here, later calls skip this query.
				if(testCursor.getCount() == 0)
				{
					/* Table has not been created yet. */
					dbManager.getDB().execSQL(CREATE_VERSION_TABLE);
				}
				versionTableValidated = true;
			}
			finally
			{
				testCursor.close();
			}
		}
		//See if we need to create the key value table.
		if(!keyValueTableValidated)
		{
			Cursor testCursor = dbManager.getDB().rawQuery(CHECK_KEYVALUE_TABLE_EXISTS, null);

			try
			{
				if(testCursor.getCount() == 0)
				{
					/* Table has not been created yet. */
					dbManager.getDB().execSQL(CREATE_KEYVALUE_TABLE);
				}
				keyValueTableValidated = true;
			}
			finally
			{
				testCursor.close();
			}
		}
		//Now let's see which version we have...
		ContentValues tmpValues = null;
		String[] selectionVers = {getModuleName()};
		// A module with no version row keeps currVersion at 0. That value also decides insert
		// versus update below.
		int currVersion = 0;
		Cursor testCursor = dbManager.getDB().query(
				TABLE_MODULE_VERSIONS, null, "module_name=?", selectionVers, null, null, null);
		try
		{
			if(testCursor.moveToFirst())
			{
				// Index 2 is module_version, after id and module_name.
				currVersion = testCursor.getInt(2);
			}
		}
		finally
		{
			testCursor.close();
		}
		if(currVersion < getSchemaVersion())
		{
			//upgrade.
			updateSchema(dbManager.getDB(), currVersion);
			//now create the version record.
			tmpValues = new ContentValues();
			tmpValues.put("module_version", getSchemaVersion());
			// A version of 0 means no row exists yet, so one is inserted. Otherwise the module's
			// existing row is updated.
			if(currVersion == 0)
			{
				//insert it.
				tmpValues.put("module_name", getModuleName());
				dbManager.getDB().insert(TABLE_MODULE_VERSIONS, null, tmpValues);
			}
			else
			{
				//update it.
				dbManager.getDB().update(TABLE_MODULE_VERSIONS, tmpValues, "module_name=?", selectionVers);
			}
		}

		// Set only after the upgrade and version write finish. If updateSchema throws, the next
		// call runs validation again.
		schemaValidated = true;
		return dbManager.getDB();
	}
}
