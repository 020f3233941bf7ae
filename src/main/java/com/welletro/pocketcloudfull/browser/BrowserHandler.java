package com.welletro.pocketcloudfull.browser;

import com.welletro.pocketcloudfull.json.JSONFile;
import com.welletro.pocketcloudfull.json.JsonPrinter;

import java.util.List;

/**
 * Callers synchronize on getFilesLock() around startInitalBrowsing() and notifyChanges(). Icons
 * are guarded by a separate lock.
 */
public interface BrowserHandler {
	public void populateAndShowPrinters(List<JsonPrinter> pl); // populate and show printer list

	// ICONS LOCK
	public Object getIconsLock();

	// FILE LOCK
	public Object getFilesLock();

	// FILE LIST 
	public List<JSONFile> getFiles();
	
	public void notifyChanges(); // will refresh the file manager/
									// search adapter
	public void startInitalBrowsing(String from_uri);

	public void disableButtons();

	public void enableButtons();

}
