/*
 * Tests helper and library classes directly under Robolectric, without opening any screen. One
 * test reads an .rdp file through UrlHelper, turns an RDP connection into JSON and sorts
 * connections. Another empties the email-to-connection table, a third walks the download queue and
 * the list adapter built on it, and a fourth checks that stats only count after StatsFacade.init
 * and come back as JSON. Each test first takes its context from TestSupport.reset() in setUp. The
 * queue and the stats are reached through static calls rather than through objects the test
 * creates.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfull.adapters.DownloadsArrayAdapter;
import com.welletro.pocketcloudfull.fileoperations.ActiveFile;
import com.welletro.pocketcloudfull.fileoperations.ActiveFileQueue;
import com.welletro.pocketcloudfull.helper.ConnectionComparator;
import com.welletro.pocketcloudfull.helper.ConnectionUnion;
import com.welletro.pocketcloudfull.helper.EmailToConnectionImpl;
import com.welletro.pocketcloudfull.helper.UrlHelper;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.rdp.data.sqlite.RdpConnectionSQLiteImpl;
import com.welletro.pocketcloudfull.stats.Counters;
import com.welletro.pocketcloudfull.stats.Logs;
import com.welletro.pocketcloudfull.stats.StatsFacade;
import com.welletro.pocketcloudfull.stats.StatsFormatterFactory;
import com.welletro.pocketcloudfull.stats.Values;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Gives each test its own folder for the .rdp file, and JUnit deletes the folder after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
    }

    /**
     * Builds an unsaved RDP connection with a fixed address and port, so two of these connections
     * differ only by their name.
     */
    private static RdpConnection rdp(String name) {
        RdpConnection connection = new RdpConnectionSQLiteImpl();
        connection.setName(name);
        connection.setAddress("10.0.0.5");
        connection.setPort("3390");
        return connection;
    }

    @Test
    public void rdpFileUnionAndComparator() throws Exception {
        File rdpFile = tmp.newFile("office.rdp");
        // The key is in mixed case and one line lacks the key:type:value shape. The expected text
        // shows that read lowercases each kept line, keeps its newline and drops the malformed
        // line.
        Files.write(rdpFile.toPath(), "Full Address:s:office:3389\nbroken line\nusername:s:bob\n".getBytes());
        assertEquals("full address:s:office:3389\nusername:s:bob\n", UrlHelper.read(rdpFile.toURI().toString(), null));
        // A file that does not exist gives null instead of throwing.
        assertEquals(null, UrlHelper.read("file:///no/such/file.rdp", null));

        // The user is never set on this connection, so username comes out empty and there is no
        // ownerid key at all. 1033 and 1 are the values it carries without any setter being
        // called.
        JSONObject json = ConnectionUnion.ConnectionUnionFromRdpConnection(rdp("Office")).toJsonObject();
        assertEquals("10.0.0.5", json.getString("host"));
        assertEquals(1033, json.getInt("keyboardlayout"));
        assertEquals(1, json.getInt("type"));
        assertEquals("", json.getString("username"));
        assertTrue(!json.has("ownerid"));

        // The list is built as a then b, and sorting puts b first, so ConnectionComparator orders
        // these two names in reverse.
        List<Connection> list = new ArrayList<Connection>(Arrays.asList(new RdpConnectionListAdapter(rdp("a")), new RdpConnectionListAdapter(rdp("b"))));
        Collections.sort(list, new ConnectionComparator());
        assertEquals("b", list.get(0).getName());
    }

    @Test
    public void emailToConnectionsDeleteAllEmptiesItsTable() throws Exception {
        EmailToConnectionImpl emails = new EmailToConnectionImpl(DatabaseManager.getInstance(context));
        // The row goes in through one open, which is closed before deleteAll. The count is then
        // read through a new open, so the emptied table is seen from outside deleteAll.
        emails.openAndValidate().execSQL("insert into email_to_connections (email, connectionid, type) values ('a@b.c', 1, 1)");
        emails.close();
        emails.deleteAll();
        Cursor rows = emails.openAndValidate().rawQuery("select * from email_to_connections", null);
        assertEquals(0, rows.getCount());
        rows.close();
        emails.close();
    }

    @Test
    public void downloadsListFollowsTheQueue() {
        ActiveFileQueue queue = ActiveFileQueue.getInstance();
        ActiveFile done = new ActiveFile("done.txt");
        // The completed file is queued first, so getNextReadyAndSetToHead has to skip it to return
        // next.txt.
        done.setStatus(ActiveFile.Status.COMPLETED);
        queue.addFile(done);
        queue.addFile(new ActiveFile("next.txt"));
        assertEquals("next.txt", queue.getNextReadyAndSetToHead().getFileName());

        DownloadsArrayAdapter adapter = new DownloadsArrayAdapter(context, R.layout.download_row, queue.getOperationsQueue());
        // Position 1 now holds the completed file. Its row offers Open and shows the ready status,
        // and its right button removes it from the queue, leaving one file with next.txt still at
        // the head.
        View row = adapter.getView(1, null, new FrameLayout(context));
        assertEquals(context.getString(R.string.open), ((Button) row.findViewById(R.id.left_button)).getText().toString());
        assertEquals(context.getString(R.string.file_ready), ((TextView) row.findViewById(R.id.file_status)).getText().toString());
        row.findViewById(R.id.right_button).performClick();
        assertEquals(1, queue.getSize());
        assertEquals("next.txt", queue.getFileAtHead().getFileName());
    }

    @Test
    public void statsCountOnlyAfterInitAndFormatAsJson() throws Exception {
        // This increment comes before init and is not counted, which is why the counters object
        // ends with exactly one key.
        Counters.increment("ignored");
        StatsFacade.init(context);
        Counters.increment("rdp.connect", 2);
        Values.set("version", "1.0");
        Logs.append("a");
        Logs.append("b");
        // Counter keys come back with a suffix after "rdp.connect.", so the test reads the only
        // key instead of looking it up by name. Its value 2 is the amount passed to increment.
        JSONObject stats = new JSONObject(StatsFacade.retrieveAndFormat(StatsFormatterFactory.getDefaultFormatter()));
        JSONObject counters = stats.getJSONObject("counters");
        assertEquals(1, counters.length());
        assertEquals(2, counters.getInt(counters.keys().next()));
        assertTrue(counters.keys().next().startsWith("rdp.connect."));
        assertEquals("1.0", stats.getJSONObject("values").getString("version"));
        // Logs keep the order in which they were appended.
        assertEquals("[\"a\",\"b\"]", stats.getJSONArray("logs").toString());
        StatsFacade.reset();
        assertTrue(Counters.retrieve().isEmpty());
    }
}
