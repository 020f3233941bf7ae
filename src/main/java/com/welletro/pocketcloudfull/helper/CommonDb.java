/*
 * Stores app-wide settings as string key/value pairs under the "common" database module. Static
 * helpers build a fresh CommonDb over the shared DatabaseManager on every call. Ints and booleans
 * are written with toString and parsed back when read. When a read throws, the entry from
 * defaultValues is used if the key has one, and the three-argument getters then turn any remaining
 * null into the caller's default. All helpers are static synchronized, so they run one at a time
 * on the class.
 */
package com.welletro.pocketcloudfull.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.DatabaseManager;

import java.util.Hashtable;
import java.util.Map;

public class CommonDb extends DatabaseValidatingDao {

    /**
     * The key strings themselves are what gets stored, so changing the text of one leaves values
     * saved under the old text unreachable.
     */
    public static final String TP_COMPACT = "TP Compact";
    public static final String STATUS_BAR_ENABLED = "Status Bar Enabled";
    public static final String SOUND_QUALITY = "Sound Quality";
    public static final String RATE_APP = "Rate app";
    public static final String RATE_CONNECTIONS_LOOP = "Rate Connections Loop";
    public static final String GOOGLE_MANUAL_LOGIN_STATUS = "Google Manual Login Status";
    public static final String GOOGLE_USERNAME = "Google Username";
    public static final String GOOGLE_PASSWORD = "Google Password";
    public static final String SHOW_FEATURES = "Show New Features";
    public static final String LAST_SERVER_MESSAGE_ID = "Last Server Message Id";
    public static final String STATS_ENABLED = "Stats Enabled";
    public static final String APP_LICENSE_KEY = "Application License";
    public static final String SSL_CERT_ACCEPT = "SSL Cert Accept";
    
    /**
     * Fallbacks used only when a read throws; keys with no entry here give null in that case.
     * Entries are typed: the int getter casts to Integer and the bool getter to Boolean, so each
     * value must match the getter used for its key.
     */
    public static final Map<String, Object> defaultValues = new Hashtable<String, Object>();
    
    static {
	setDefaultValue(STATS_ENABLED, false);
	setDefaultValue(SSL_CERT_ACCEPT, 0);
	setDefaultValue(TP_COMPACT, 1);
	setDefaultValue(SOUND_QUALITY, 0);
	setDefaultValue(RATE_APP, 1);
    	setDefaultValue(RATE_CONNECTIONS_LOOP, 1);
	setDefaultValue(SHOW_FEATURES,0);
    }

    private DatabaseManager manager;

    public CommonDb(DatabaseManager manager) {
	this.manager = manager;
    }

    private static synchronized void setDefaultValue(String key, Object value) {
        defaultValues.put(key, value);
    }
    

    @Override
    public DatabaseManager getDatabaseManager() {
	return manager;
    }

    @Override
    public String getModuleName() {
	return "common";
    }

    /**
     * Version reported to the base DAO; updateSchema below performs no steps for any version.
     */
    @Override
    public int getSchemaVersion() {
	return 1;
    }

    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
	// nothing yet
    }
    
    public static synchronized void setKeyValueString(Context context, String key, String value) {
	// The new CommonDb only wraps the DatabaseManager singleton, so nothing is kept between calls.
	CommonDb common = new CommonDb(DatabaseManager.getInstance(context));
	common.setKeyValue(key, value);
    }
    public static synchronized String getKeyValueString(Context context, String key) {
	String value = null;
	try{
            CommonDb common = new CommonDb(DatabaseManager.getInstance(context));
            // If getKeyValue returns null without throwing, null is returned and defaultValues is
            // not consulted.
            value = common.getKeyValue(key);
	}catch (Exception e) {
	    if (defaultValues.containsKey(key))
		value = (String)defaultValues.get(key);
        }
	return value;
    }
    public static synchronized String getKeyValueString(Context context, String key, String defaultVal) {
	String value = getKeyValueString(context, key);
	return (value == null)?defaultVal:value;
    }
    
    public static synchronized void setKeyValueInt(Context context, String key, Integer value) {
	CommonDb common = new CommonDb(DatabaseManager.getInstance(context));
	common.setKeyValue(key, value.toString());
    }
    public static synchronized Integer getKeyValueInt(Context context, String key) {
	Integer value = null;
	try{
            CommonDb common = new CommonDb(DatabaseManager.getInstance(context));
            // A null or non-numeric stored string makes Integer.valueOf throw
            // NumberFormatException, which lands in the catch; for example, a stored "abc" for
            // TP_COMPACT reads as 1 from defaultValues.
            value = Integer.valueOf(common.getKeyValue(key));
	}catch (Exception e) {
	    if (defaultValues.containsKey(key))
		value = (Integer)defaultValues.get(key);
        }
	return value;
    }
    /**
     * defaultVal only replaces null, so when a read throws, a defaultValues entry takes precedence
     * over it.
     */
    public static synchronized Integer getKeyValueInt(Context context, String key, int defaultVal) {
	Integer value = getKeyValueInt(context, key);
	return (value == null)?defaultVal:value;
    }
    
    public static synchronized void setKeyValueBool(Context context, String key, Boolean value) {
	CommonDb common = new CommonDb(DatabaseManager.getInstance(context));
	common.setKeyValue(key, value.toString());
    }
    public static synchronized Boolean getKeyValueBool(Context context, String key) {
	Boolean value = null;
	try{
            CommonDb common = new CommonDb(DatabaseManager.getInstance(context));
            // The null check comes first, so a missing key returns null here rather than the
            // defaultValues entry. Boolean.valueOf maps any text other than "true" (ignoring case)
            // to false.
            value = (common.getKeyValue(key) == null) ? null: Boolean.valueOf(common.getKeyValue(key));
	}catch (Exception e) {
	    if (defaultValues.containsKey(key))
		value = (Boolean)defaultValues.get(key);
	}
	return value;
    }
    public static synchronized Boolean getKeyValueBool(Context context, String key, Boolean defaultVal) {
	Boolean value = getKeyValueBool(context, key);
	return (value == null)?defaultVal:value;
    }

}
