/*
 * Status holder for one file transfer. It keeps a fixed name plus a status that starts at READY,
 * is set by the transfer thread and read for display. stateToResource maps the status to a string
 * resource.
 */
package com.welletro.pocketcloudfull.fileoperations;

import com.welletro.pocketcloudfull.R;

/**
 * A file fetch tracked in ActiveFileQueue.
 */
public class ActiveFile {
    public enum Status {
        READY, CANCELED, COMPLETED, DOWNLOADING, FAILED, REQUESTING_INFO, PAUSED
    }

    private final String fileName;
    /**
     * Volatile because a worker thread sets it while other threads read it.
     */
    private volatile Status status = Status.READY;

    public ActiveFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** The text shown for the status. */
    public int stateToResource() {
        switch (status) {
            case COMPLETED: return R.string.file_ready;
            case FAILED: return R.string.file_failed;
            case DOWNLOADING: return R.string.file_downloading;
            case CANCELED: return R.string.file_canceled;
            case PAUSED: return R.string.file_paused;
            case REQUESTING_INFO: return R.string.file_requesting;
            // READY, the only status not matched above, shows the waiting text.
            default: return R.string.file_waiting;
        }
    }
}
