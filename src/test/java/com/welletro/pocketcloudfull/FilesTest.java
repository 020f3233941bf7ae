/*
 * Robolectric tests that drive the app's file browser against a companion process serving a
 * temporary folder. setUp resets the app and writes a fixed set of files: big.bin, Notes.txt,
 * clip.mp4, docs/a.txt and an empty folder docs/inner. It then starts companion pc1 with a printer
 * named Office that spools to a separate folder, signs in, and waits for two connections; tearDown
 * stops the companion. Tests click views and select context menu items, then poll with
 * TestSupport.idleUntil until listed names, copied bytes or queue states match.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import com.welletro.pocketcloudfull.fileoperations.ActiveFile;
import com.welletro.pocketcloudfull.fileoperations.ActiveFileQueue;
import com.welletro.pocketcloudfull.fileoperations.FileSystem;
import com.welletro.pocketcloudfull.fragments.SearchResults;
import com.welletro.pocketcloudfull.json.JSONFile;
import com.welletro.pocketcloudfull.json.JsonCommand;
import com.welletro.pocketcloudfull.json.JsonPrinterList;
import com.welletro.pocketcloudfull.json.JsonSearchResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import companion.Companion;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Gives each test fresh directories and removes them afterwards, so files written by one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private Companion companion;
    private File folder, spool;
    private byte[] big;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
        folder = tmp.newFolder("pc");
        spool = new File(tmp.getRoot(), "spool");
        // 300 KiB of bytes from a fixed seed (7), so every run writes the same content and
        // waitForFile can compare the copy byte for byte.
        big = new byte[300 * 1024];
        new Random(7).nextBytes(big);
        Files.write(new File(folder, "big.bin").toPath(), big);
        Files.write(new File(folder, "Notes.txt").toPath(), "meeting at ten".getBytes());
        // 2048 zero bytes; the playback check later expects the cached copy to have exactly this
        // length.
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[2048]);
        // Makes docs hold one file (a.txt) and one empty folder (inner), so the browse steps have
        // a file and a folder to open.
        new File(folder, "docs/inner").mkdirs();
        Files.write(new File(folder, "docs/a.txt").toPath(), "a".getBytes());
        // The last argument names the printer Office and the spool folder where printed files are
        // expected to land; spool itself is not created here.
        companion = TestSupport.companion("pc1", "PC1", "00:00:00:00:00:01", folder, "Office:" + spool);
        TestSupport.signIn(context);
        // Waits until this one companion's two entries exist before any test touches the UI.
        TestSupport.idleUntil(() -> com.welletro.pocketcloudfull.helper.ConnectionManager.getConnections(context).size() == 2, 10000);
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the companion was created, so stop is skipped in that
        // case.
        if (companion != null) {
            companion.stop();
        }
    }

    private static List<String> names(List<JSONFile> files) {
        List<String> names = new ArrayList<String>();
        // Copies the list first, so the loop reads a snapshot even if the app updates the live
        // list between polls.
        for (JSONFile file : new ArrayList<JSONFile>(files)) {
            names.add(file.getFN());
        }
        return names;
    }

    private static void waitForFile(File file, byte[] content) throws Exception {
        // Waits on length alone, then compares bytes. A file that reaches full length with wrong
        // content fails the assert rather than timing out.
        TestSupport.idleUntil(() -> file.length() == content.length, 15000);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    /**
     * Walks one tablet session in order: list, sort, open folders and go back, the four context
     * actions, playback, and finally a second computer. Later steps rely on the list state left by
     * earlier ones.
     */
    @Test
    public void tabletBrowsesSortsCopiesPrintsMailsAndPlays() throws Exception {
        // Set before the activity is built, so the activity starts with this device type.
        Aux.ANDROID_DEVICE_TYPE = 0;
        TabletConnectionActivity activity = Robolectric.buildActivity(TabletConnectionActivity.class).setup().get();
        SearchResults results = (SearchResults) activity.getFragmentManager().findFragmentById(R.id.searchresults);
        activity.findViewById(R.id.filebrowser_botton_id).performClick();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.search_panel).getVisibility());
        // The default order ignores case: Notes.txt sorts after docs, although an uppercase N
        // comes before lowercase letters in plain character order.
        TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[big.bin, clip.mp4, docs, Notes.txt]"), 15000);
        // Waits until the icon table holds the keys "1", "2" and "3".
        TestSupport.idleUntil(() -> Aux.ICON_TABLE.keySet().containsAll(java.util.Arrays.asList("1", "2", "3")), 10000);
        activity.findViewById(R.id.tablet_back).performClick(); // Back at the top folder before any row was tapped
        TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[big.bin, clip.mp4, docs, Notes.txt]"), 10000);

        Spinner sort = (Spinner) activity.findViewById(R.id.sort_spinner);
        // After the folder, the expected order matches ascending file size: Notes.txt (14 bytes),
        // clip.mp4 (2048), big.bin (307200).
        sort.setSelection(2);
        TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[docs, Notes.txt, clip.mp4, big.bin]"), 5000);
        sort.setSelection(0);
        // Returning to selection 0 puts big.bin first again, as in the name order.
        TestSupport.idleUntil(() -> names(results.getFiles()).get(0).equals("big.bin"), 5000);

        ListView list = results.getListView();
        // In name order, position 2 is docs.
        list.performItemClick(null, 2, 2);
        assertEquals(0, list.getCount()); // the list is told that the old folder's rows are gone
        TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[a.txt, inner]"), 10000);
        // The header's Bf holds the folder path with a trailing slash; a file's full path is this
        // prefix plus its own name, as the last test in this class checks.
        assertEquals("docs/", results.getFiles().get(0).getHeader().getBf());
        // Position 1 in docs is the empty folder inner, so the listing becomes empty.
        list.performItemClick(null, 1, 1);
        TestSupport.idleUntil(() -> results.getFiles().isEmpty(), 10000);
        // Each Back climbs one level: from inner to docs here, then from docs to the top.
        activity.findViewById(R.id.tablet_back).performClick();
        TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[a.txt, inner]"), 10000);
        activity.findViewById(R.id.tablet_back).performClick();
        TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[big.bin, clip.mp4, docs, Notes.txt]"), 10000);

        // menuItem is called with an item id and a row, judging by the file each call waits for.
        // Item 4 on row 0 (big.bin) copies to the app's files dir; item 5 on row 3 (Notes.txt)
        // copies to external storage.
        results.onContextItemSelected(TestSupport.menuItem(4, 0));
        waitForFile(new File(context.getFilesDir(), "big.bin"), big);
        results.onContextItemSelected(TestSupport.menuItem(5, 3));
        waitForFile(new File(Environment.getExternalStorageDirectory(), "Notes.txt"), "meeting at ten".getBytes());

        // Item 6 on Notes.txt opens a dialog listing printers; choosing Office should make the
        // file appear in the spool folder.
        results.onContextItemSelected(TestSupport.menuItem(6, 3));
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // The dialog's list is not known by id, so the first ListView in its view tree is used.
        ListView printers = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Office", ((com.welletro.pocketcloudfull.json.JsonPrinter) printers.getAdapter().getItem(0)).getPrinterName());
        printers.performItemClick(null, 0, 0);
        waitForFile(new File(spool, "Notes.txt"), "meeting at ten".getBytes());

        // Item 7 on Notes.txt should start a chooser whose wrapped intent streams a copy stored in
        // the app's files dir.
        results.onContextItemSelected(TestSupport.menuItem(7, 3));
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(context.getFilesDir(), "Notes.txt").getAbsolutePath(), attached.getPath());

        // Row 1 is clip.mp4. A tap starts VideoActivity and passes only the file name as the
        // extra.
        list.performItemClick(null, 1, 1);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.welletro.pocketcloudfull.VideoActivity", video.getAction());
        assertEquals("clip.mp4", video.getStringExtra("VIDEO_BOOST_FILE_PATH"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // video_status turns GONE once the view has a path; the cached copy must by then hold all
        // 2048 bytes.
        TestSupport.idleUntil(() -> player.findViewById(R.id.video_status).getVisibility() == android.view.View.GONE, 15000);
        assertTrue(shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view)).getVideoPath().endsWith("clip.mp4"));
        assertEquals(2048, new File(player.getCacheDir(), "clip.mp4").length());

        // a second computer: Browse files lists it by name, and Back stays on it
        File second = tmp.newFolder("pc2");
        Files.write(new File(second, "a.txt").toPath(), "aaa".getBytes());
        Files.write(new File(second, "b.txt").toPath(), "b".getBytes());
        // An empty printer string gives this companion no printers.
        Companion other = TestSupport.companion("pc2", "PC2", "00:00:00:00:00:02", second, "");
        try {
            ListView computers = ((com.welletro.pocketcloudfull.fragments.ComputersLeft) activity.getFragmentManager().findFragmentById(R.id.computersleft)).getListView();
            // Four entries: an RDP and a VNC entry for each of the two companions.
            TestSupport.idleUntil(() -> computers.getAdapter().getCount() == 4, 10000);
            // Found by name, because the test does not fix where PC2 sits in the list.
            int pc2 = 0;
            while (!((Connection) computers.getAdapter().getItem(pc2)).getName().equals("PC2")) {
                pc2++;
            }
            // A non-default sort is set on pc1 first, so the assert below can show that switching
            // computers resets the spinner to 0.
            sort.setSelection(2);
            TestSupport.idleUntil(() -> names(results.getFiles()).get(0).equals("docs"), 5000);
            computers.performItemClick(null, pc2, pc2);
            activity.findViewById(R.id.filebrowser_botton_id).performClick();
            assertEquals(0, sort.getSelectedItemPosition());
            TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[a.txt, b.txt]"), 15000);
            // Back at the top of pc2 keeps pc2's listing and does not return to pc1's.
            activity.findViewById(R.id.tablet_back).performClick();
            TestSupport.idleUntil(() -> names(results.getFiles()).toString().equals("[a.txt, b.txt]"), 10000);
        } finally {
            other.stop();
        }
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Drives the phone FileBrowserActivity, started with the companion's address as an extra. It
     * covers listing, sorting, entering and leaving a folder, and copying, then the failure paths
     * of the transfer queue.
     */
    @Test
    public void phoneFileBrowserBrowsesBacksSortsAndCopies() throws Exception {
        Intent start = new Intent("com.welletro.pocketcloudfull.FileBrowserActivity");
        start.putExtra(Aux.JINGE_REMOTE_MACHINE_URI, companion.getAddress());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, start).setup().get();
        TestSupport.idleUntil(() -> browser.getFiles().size() == 4, 15000);
        TestSupport.idleUntil(() -> browser.findViewById(R.id.back).getVisibility() == android.view.View.VISIBLE, 5000);

        ((Spinner) browser.findViewById(R.id.sort_spinner)).setSelection(2);
        // Selection 2 puts big.bin last, as in the size order seen in the tablet test.
        TestSupport.idleUntil(() -> names(browser.getFiles()).get(3).equals("big.bin"), 5000);
        // The index is looked up rather than fixed, so this step does not depend on where the sort
        // places the folder.
        int docs = names(browser.getFiles()).indexOf("docs");
        browser.getListView().performItemClick(null, docs, docs);
        // The rows clear as soon as a folder is tapped, before the new listing arrives.
        assertEquals(0, browser.getListView().getCount());
        TestSupport.idleUntil(() -> names(browser.getFiles()).contains("a.txt"), 10000);
        browser.findViewById(R.id.back).performClick();
        TestSupport.idleUntil(() -> browser.getFiles().size() == 4, 10000);

        int bigFile = names(browser.getFiles()).indexOf("big.bin");
        // Item 1 copies the chosen row into the activity's files dir, and the transfer becomes
        // queue entry 0.
        browser.onContextItemSelected(TestSupport.menuItem(1, bigFile));
        waitForFile(new File(browser.getFilesDir(), "big.bin"), big);
        ActiveFileQueue queue = ActiveFileQueue.getInstance();
        TestSupport.idleUntil(() -> queue.getFileAt(0).getStatus() == ActiveFile.Status.COMPLETED, 5000);

        // a file the computer no longer has ends FAILED, nothing is posted, and the earlier copy stays as it was
        new File(folder, "big.bin").delete();
        // The same row again after its source is deleted: entry 1 must end FAILED, and the earlier
        // copy must keep its bytes.
        browser.onContextItemSelected(TestSupport.menuItem(1, bigFile));
        TestSupport.idleUntil(() -> queue.getSize() == 2 && queue.getFileAt(1).getStatus() == ActiveFile.Status.FAILED, 10000);
        assertArrayEquals(big, Files.readAllBytes(new File(browser.getFilesDir(), "big.bin").toPath()));
        // A direct request for a name that never existed, with null for the last two arguments:
        // entry 2 must end FAILED and no file may be created.
        FileSystem.getInstance().requestFileData(browser.getFilesDir().getAbsolutePath(), "gone.txt", 204800, null, null);
        TestSupport.idleUntil(() -> queue.getSize() == 3 && queue.getFileAt(2).getStatus() == ActiveFile.Status.FAILED, 10000);
        assertFalse(new File(browser.getFilesDir(), "gone.txt").exists());
    }

    /**
     * Clears the automatic entries, adds an offline discovered computer and a manual one, then
     * checks which toast the Browse button shows for each.
     */
    @Test
    public void offlineAndManualComputersGetTheFileBrowserWarnings() throws Exception {
        com.welletro.pocketcloudfull.helper.DataBaseHelper.clearAllAutoDeskConnections(context);
        TestSupport.discovered(context, "Lab", "offline");
        TestSupport.manual(context, "Alpha", "Beta");
        Aux.ANDROID_DEVICE_TYPE = 0;
        TabletConnectionActivity activity = Robolectric.buildActivity(TabletConnectionActivity.class).setup().get();
        activity.findViewById(R.id.filebrowser_botton_id).performClick();
        // With no row tapped yet, the Browse button reports the offline warning, which the test
        // expects for the discovered Lab entry.
        assertEquals(context.getString(R.string.operation_on_offline), ShadowToast.getTextOfLatestToast());
        ListView computers = ((com.welletro.pocketcloudfull.fragments.ComputersLeft) activity.getFragmentManager().findFragmentById(R.id.computersleft)).getListView();
        // Row 1 is expected to be the manual entry, which gets the general file browser warning
        // instead.
        computers.performItemClick(null, 1, 1);
        activity.findViewById(R.id.filebrowser_botton_id).performClick();
        assertEquals(context.getString(R.string.file_browser_warning), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Parsers given bad input return empty or default values instead of throwing.
     */
    @Test
    public void malformedRepliesGiveNothingRatherThanFail() {
        // Text that cannot be parsed gives the command id -1.
        assertEquals(-1, new JsonCommand("not json").getCmdId());
        assertNull(new JsonCommand("{\"seq\":1}").getData());
        // A syntax error anywhere discards the whole list, including the well-formed entries
        // before it.
        JsonSearchResults broken = new JsonSearchResults("[{\"Bf\":\"docs/\"},{\"FN\":\"a\"}, oops", "pc");
        assertTrue(broken.getFiles().isEmpty());
        // Entries without PN are skipped: one of the two is kept.
        assertEquals(1, new JsonPrinterList("[{\"PN\":\"Office\"},{\"x\":1}]").getJsonPrinter().size());
        // A Bf entry gives the folder for the files after it, so docs/ joined with this file's TG
        // value makes docs/a.txt.
        JSONFile file = new JsonSearchResults("[{\"Bf\":\"docs/\"},{\"FT\":2,\"FN\":\"a.txt\"}]", "pc").getFiles().get(0);
        assertEquals("docs/a.txt", file.getHeader().getBf() + file.getTG());
    }
}
