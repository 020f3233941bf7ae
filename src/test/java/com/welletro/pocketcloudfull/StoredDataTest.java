/*
 * Robolectric tests of stored data: merging discovered and manual connections into one list,
 * CommonDb key-value defaults and writes, the seven-value settings row, upgrading a version-2 RDP
 * table, and Crypto round trips. Each test starts from TestSupport.reset(), which nulls the app's
 * singleton fields and reopens the database, so no test sees another's rows.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.sqlite.RdpDaoSQLiteImpl;
import com.welletro.pocketcloudfull.secure.Crypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
    }

    @Test
    public void connectionsComeBackDecryptedInDiscoveredThenManualOrder() throws Exception {
        // manual() saves the RDP connection before the VNC one, with a 5 ms pause between them, so
        // Manual A is the older manual row.
        TestSupport.manual(context, "Manual A", "Manual B");
        TestSupport.discovered(context, "Zed", "online");
        TestSupport.discovered(context, "Able", "offline");
        TestSupport.discovered(context, "Bob", "online");
        List<String> order = new ArrayList<String>();
        for (Connection connection : ConnectionManager.getConnections(context)) {
            order.add(connection.getName());
        }
        // The expected order puts online discovered computers first, Bob before Zed whatever their
        // insertion order, then the offline Able, then the manual rows; the manual count of 2
        // leaves the discovered ones out.
        assertEquals("[Bob, Zed, Able, Manual A, Manual B]", order.toString());
        assertEquals(2, ConnectionManager.getCountManual(context));

        DatabaseManager db = DatabaseManager.getInstance(context);
        db.openDB();
        // The raw SQL read bypasses the DAO, so it sees the column as stored: it must differ from
        // the plain text yet decrypt back to it.
        Cursor c = db.getDB().rawQuery("select password from vnc_connections", null);
        c.moveToFirst();
        assertNotEquals("vnc-secret", c.getString(0));
        assertEquals("vnc-secret", Crypto.decrypt(c.getString(0)));
        c.close();
        db.closeDB();
    }

    @Test
    public void commonDbGivesDefaultsAndRoundTrips() {
        // On a fresh store TP_COMPACT reads 1 and SOUND_QUALITY 0, while an unwritten key gives
        // null, or the caller's default of 7 when one is passed.
        assertEquals(1, (int) CommonDb.getKeyValueInt(context, CommonDb.TP_COMPACT));
        assertEquals(0, (int) CommonDb.getKeyValueInt(context, CommonDb.SOUND_QUALITY));
        assertNull(CommonDb.getKeyValueInt(context, "No Such Key"));
        assertEquals(7, (int) CommonDb.getKeyValueInt(context, "No Such Key", 7));
        assertNull(CommonDb.getKeyValueBool(context, CommonDb.STATS_ENABLED));
        CommonDb.setKeyValueInt(context, CommonDb.SOUND_QUALITY, 60);
        // The second write to the key replaces the first, so the read gives 61.
        CommonDb.setKeyValueInt(context, CommonDb.SOUND_QUALITY, 61);
        assertEquals(61, (int) CommonDb.getKeyValueInt(context, CommonDb.SOUND_QUALITY));
        CommonDb.setKeyValueBool(context, CommonDb.STATS_ENABLED, true);
        assertEquals(true, CommonDb.getKeyValueBool(context, CommonDb.STATS_ENABLED));
        // A null write leaves the key absent, so the getter falls back to "none".
        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_USERNAME, null);
        assertEquals("none", CommonDb.getKeyValueString(context, CommonDb.GOOGLE_USERNAME, "none"));
    }

    @Test
    public void settingsRowSavesAndReadsBack() {
        DatabaseManager db = DatabaseManager.getInstance(context);
        db.openDB();
        Aux.settings = db.getSettings();
        assertEquals("[0, 0, 0, 0, 0, 1, 1]", Aux.settings.toString());
        // Only Aux.settings is changed, so saveSettings(), which takes no argument, is expected to
        // write that shared list: index 0 goes up and index 6 goes down.
        Aux.settings.set(0, 1);
        Aux.settings.set(6, 0);
        assertTrue(db.saveSettings());
        assertEquals("[1, 0, 0, 0, 0, 1, 0]", db.getSettings().toString());
        db.closeDB();
    }

    @Test
    public void upgradeFromVersionTwoEncryptsOldPasswordsAndTheStoredAccount() throws Exception {
        DatabaseManager dbm = DatabaseManager.getInstance(context);
        dbm.openDB();
        SQLiteDatabase db = dbm.getDB();
        // Rebuilds rdp_connections without the later columns and sets the rdp module back to
        // version 2, so the DAO read below must upgrade the table.
        db.execSQL("drop table rdp_connections");
        db.execSQL("create table rdp_connections (id integer primary key autoincrement, address text, port text, user text, password text,"
                + " resolution integer, name text, console integer, creationDate long, domain text, kblayout integer NOT NULL default (1033))");
        db.execSQL("insert into rdp_connections (address, password, creationDate) values (?, ?, ?)", new Object[] { "old-host", "old-pass", 1L });
        db.execSQL("update module_versions set module_version = 2 where module_name = 'rdp'");
        // The account goes in as plain text under raw key names, bypassing CommonDb; afterwards
        // the username must read back encrypted.
        db.execSQL("insert into key_value_pairs (key_name, key_value) values ('common_Google Username', 'alice@gmail.com')");
        db.execSQL("insert into key_value_pairs (key_name, key_value) values ('common_Google Password', 'secret')");
        CommonDb.setKeyValueInt(context, CommonDb.SHOW_FEATURES, 1);

        // After the upgrade the old password still reads as old-pass through the DAO, the missing
        // columns read as 0 and null, and SHOW_FEATURES drops from 1 to 0.
        RdpConnection old = new RdpDaoSQLiteImpl(dbm).getAll().get(0);
        assertEquals("old-pass", old.getPassword());
        assertEquals(0, old.getNla());
        assertNull(old.getTsgw_address());
        assertEquals("alice@gmail.com", Crypto.decrypt(CommonDb.getKeyValueString(context, CommonDb.GOOGLE_USERNAME)));
        assertEquals(0, (int) CommonDb.getKeyValueInt(context, CommonDb.SHOW_FEATURES));
        dbm.closeDB();
    }

    @Test
    public void cryptoIsReversibleSaltedAndRefusesTamperedText() throws Exception {
        // Two encryptions of one text differ, yet each decrypts back, and null maps to null both
        // ways.
        String once = Crypto.encrypt("p4ss"), twice = Crypto.encrypt("p4ss");
        assertNotEquals(once, twice);
        assertEquals("p4ss", Crypto.decrypt(once));
        assertNull(Crypto.encrypt(null));
        assertNull(Crypto.decrypt(null));
        try {
            // Swapping the last four characters must make decrypt throw; the AssertionError on the
            // next line is an Error, not an Exception, so the catch below does not swallow it.
            Crypto.decrypt(once.substring(0, once.length() - 4) + "AAAA");
            throw new AssertionError("tampered text decrypted");
        } catch (Exception expected) {
            // refused
        }
    }
}
