/*
 * Keeps one shared list of ActiveFile entries and a FileInfo value, reached through getInstance.
 * Callers append entries with addFile and pick work with getNextReadyAndSetToHead, which moves the
 * first READY entry to index 0 so the head methods then act on it. Most list access holds
 * queueLock.
 */
package com.welletro.pocketcloudfull.fileoperations;

import com.welletro.pocketcloudfull.helper.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class ActiveFileQueue {

    private FileInfo fileInfo;
    private List<ActiveFile> fileQueue = new ArrayList<ActiveFile>();
    private static ActiveFileQueue INSTANCE;
    Object queueLock = new Object();

    /**
     * Scans from the front and moves the first READY entry to index 0. For example, statuses
     * [other, READY, READY] become [READY, other, READY]. Returns null when no entry is READY,
     * including when the queue is empty.
     */
    public ActiveFile getNextReadyAndSetToHead() {
        synchronized (queueLock) {
            for (int i = 0; i < fileQueue.size(); i++) {
                if (fileQueue.get(i).getStatus() == ActiveFile.Status.READY) {
                    ActiveFile file = fileQueue.get(i);
                    LogWrapper.e("Found ready file: " + file.getFileName());
                    fileQueue.remove(i);
                    fileQueue.add(0, file);
                    return file;
                }
            }
        }
        return null;
    }

    public void addFile(ActiveFile fileOps) {
        synchronized (queueLock) {
            fileQueue.add(fileOps);
        }
    }

    public ActiveFile getFileAt(int location) {
        synchronized (queueLock) {
            return fileQueue.get(location);
        }
    }

    /**
     * On an empty queue the list throws IndexOutOfBoundsException instead of returning null.
     */
    public ActiveFile removeFileAtHead() {
        synchronized (queueLock) {
            return fileQueue.remove(0);
        }
    }

    public ActiveFile removeFileAt(int pos) {
        synchronized (queueLock) {
            return fileQueue.remove(pos);
        }
    }

    public ActiveFile getFileAtHead() {
        synchronized (queueLock) {
            return fileQueue.get(0);
        }
    }

    public int getSize() {
        synchronized (queueLock) {
            return fileQueue.size();
        }
    }

    public FileInfo getFileInfo() {
        synchronized (queueLock) {
            return fileInfo;
        }
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public List<ActiveFile> getOperationsQueue() {
        return fileQueue;
    }

    /**
     * Drops the static reference and builds a fresh, empty queue that later getInstance calls
     * return. The object this is called on keeps its own list.
     */
    public void initilize() {
        INSTANCE = null;
        INSTANCE = getInstance();
    }

    public void printQueue() {
        synchronized (queueLock) {
            for (int i = 0; i < fileQueue.size(); i++) {
                LogWrapper.e("Found ready file: " + fileQueue.get(i).getFileName());
            }
        }
    }

    /**
     * Synchronizing a static method locks on the class object, not on queueLock.
     */
    public static synchronized ActiveFileQueue getInstance() {
        if (INSTANCE == null) {
            if (INSTANCE == null) {
                INSTANCE = new ActiveFileQueue();
            }
        }

        return INSTANCE;
    }
}
