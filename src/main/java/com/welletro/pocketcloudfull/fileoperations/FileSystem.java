/*
 * Downloads remote files in chunks over the XMPP channel. requestFileData registers an ActiveFile
 * and starts a worker thread. fetch, under a lock that serialises downloads, sends a command 30
 * request with path, offset and chunk size, then waits in nextChunk for the matching reply, which
 * onChunk puts into a shared queue. The first reply gives the total size; data is written until
 * the offset reaches it, and the ActiveFile ends COMPLETED or FAILED.
 */
package com.welletro.pocketcloudfull.fileoperations;

import android.os.Handler;
import android.util.Base64;

import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.json.JsonCommand;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fetches remote files in chunks (command 30) over the virtual channel that
 * JingleWrapper.createVirtualChannels opened. One file is fetched at a time, each tracked as an
 * ActiveFile in ActiveFileQueue.
 */
public class FileSystem {
    /**
     * How long nextChunk waits for one chunk's reply before the download fails.
     */
    private static final long CHUNK_TIMEOUT_MS = 15000L;
    /**
     * Created lazily in the synchronized getInstance; every caller shares this one instance and so
     * the one chunk queue.
     */
    private static FileSystem INSTANCE = null;

    /**
     * Held for a whole download so requests run one after another; otherwise they would drain the
     * shared queue and discard each other's replies.
     */
    private final Object fetchLock = new Object();
    /**
     * Filled by onChunk on the XMPP listener thread and drained by the fetching thread.
     */
    private final BlockingQueue<JSONObject> chunks = new LinkedBlockingQueue<JSONObject>();

    public static synchronized FileSystem getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileSystem();
        }
        return INSTANCE;
    }

    /** The local base folder plus the remote file's name. */
    public String localPathConverter(String localBase, String remotePath) {
        // For example, base /sdcard/dl and remote a/b/report.pdf give /sdcard/dl/report.pdf.
        return new File(localBase, remoteName(remotePath)).getAbsolutePath();
    }

    private static String remoteName(String remotePath) {
        // Takes the text after the last slash; a path with no slash is kept whole because
        // lastIndexOf gives -1.
        return remotePath.substring(remotePath.lastIndexOf('/') + 1);
    }

    /**
     * Fetches remotePath into localPath (a folder gets the remote name appended) on a worker
     * thread. When the file is complete and both handler and onDone are given, onDone is posted.
     */
    public void requestFileData(final String localPath, final String remotePath, final int chunkSize,
            final Handler handler, final Runnable onDone) {
        File target = new File(localPath);
        // An existing folder gets the remote name appended; any other path, including one not yet
        // created, is the target file itself.
        final File local = target.isDirectory() ? new File(target, remoteName(remotePath)) : target;
        final ActiveFile file = new ActiveFile(local.getName());
        // Queued before the thread starts, so it shows as READY while an earlier download still
        // holds the lock.
        ActiveFileQueue.getInstance().addFile(file);
        new Thread() {
            @Override
            public void run() {
                boolean done = fetch(remotePath, local, chunkSize, file);
                file.setStatus(done ? ActiveFile.Status.COMPLETED : ActiveFile.Status.FAILED);
                // onDone runs only on success, on the handler's thread; a failure shows only in
                // the status.
                if (done && handler != null && onDone != null) {
                    handler.post(onDone);
                }
            }
        }.start();
    }

    private boolean fetch(String remotePath, File local, int chunkSize, ActiveFile file) {
        synchronized (fetchLock) {
            // This is the channel opened last by createVirtualChannels; with none open, the
            // download fails at once.
            String uri = JingleWrapper.getInstance().getChannelUri();
            if (uri == null) {
                LogWrapper.e("No virtual channel is open for " + remotePath);
                return false;
            }
            file.setStatus(ActiveFile.Status.REQUESTING_INFO);
            // Drops replies left over from an earlier download.
            chunks.clear();
            long offset = 0, total = 0;
            OutputStream out = null;
            try {
                do {
                    // Each request asks for chunkSize bytes starting at offset; for example, size
                    // 4096 at offset 8192 asks for the bytes from 8192 on.
                    String request = new JSONObject().put("FP", remotePath).put("OF", offset).put("CS", chunkSize).toString();
                    JingleWrapper.getInstance().sendXmpp(uri, new JsonCommand(30, 0, request).toJsonString());
                    JSONObject chunk = nextChunk(remotePath, offset);
                    // A timeout (null) or a reply carrying ER ends the download as failed.
                    if (chunk == null || chunk.has("ER")) {
                        LogWrapper.e("File data failed for " + remotePath + (chunk == null ? "" : ": " + chunk.optString("ER")));
                        return false;
                    }
                    // The first reply carries the total size TS. The output file is only created
                    // then, so a failed first request leaves no file.
                    if (offset == 0) {
                        total = chunk.getLong("TS");
                        ActiveFileQueue.getInstance().setFileInfo(new FileInfo(local.getName(), total));
                        file.setStatus(ActiveFile.Status.DOWNLOADING);
                        out = new FileOutputStream(local);
                    }
                    byte[] data = Base64.decode(chunk.getString("DA"), Base64.DEFAULT);
                    // An empty chunk before the end would repeat the same offset without end, so
                    // it fails the download.
                    if (data.length == 0 && offset < total) {
                        return false;
                    }
                    out.write(data);
                    offset += data.length;
                } while (offset < total);
                return true;
            } catch (Exception e) {
                LogWrapper.e("File data failed for " + remotePath, e);
                return false;
            } finally {
                // The stream is closed on every exit, including failures; a partly written file
                // stays on disk.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LogWrapper.e("Closing " + local + " failed", e);
                    }
                }
            }
        }
    }

    /** Waits for the reply to the chunk at offset, dropping stale replies. */
    private JSONObject nextChunk(String remotePath, long offset) throws InterruptedException {
        long deadline = System.currentTimeMillis() + CHUNK_TIMEOUT_MS;
        long left;
        // The deadline covers the whole wait, not each poll, so stale replies do not extend it.
        while ((left = deadline - System.currentTimeMillis()) > 0) {
            JSONObject chunk = chunks.poll(left, TimeUnit.MILLISECONDS);
            // A reply has to match both the requested path and the offset; other replies are
            // discarded, not requeued.
            if (chunk != null && remotePath.equals(chunk.optString("FP")) && chunk.optLong("OF") == offset) {
                return chunk;
            }
        }
        return null;
    }

    /** JingleWrapper hands on each command 30 reply. */
    public void onChunk(String data) {
        try {
            // A reply that is not JSON is logged and dropped, and the waiting fetch then times
            // out.
            chunks.offer(new JSONObject(data));
        } catch (Exception e) {
            LogWrapper.e("Malformed file data reply");
        }
    }
}
