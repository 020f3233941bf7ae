/*
 * Posts received file data for a URI into the handler's shared file list and requests icons for
 * those files on a worker thread, then refreshes the view on the UI thread. Both helper calls get
 * the files lock, the same lock the UI-thread refresh holds, so list changes and the refresh do
 * not overlap.
 */
package com.welletro.pocketcloudfull.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.browser.HelperUtils;
import com.welletro.pocketcloudfull.helper.LogWrapper;

public class PostRecievedFiles extends AsyncTask<Void, String, Void> {

	public static int FOR_SEARCH = 0, FOR_FILE_BROWSER = 1;
	private int is_search_or_file_browser = FOR_SEARCH;
	BrowserHandler searchResults;
	String from_uri;
	String data;

	public PostRecievedFiles(String data, BrowserHandler sr, String o, int is_search_or_file_browser) {
		this.data = data;
		this.searchResults = sr;
		this.from_uri = o;
		this.is_search_or_file_browser = is_search_or_file_browser;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		LogWrapper.i(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... params) {
		HelperUtils.postFiles(this.searchResults.getFiles(), this.data, this.searchResults.getFilesLock(), from_uri);
		// Runs after postFiles and is given the same file list, so the icon request sees the list
		// after posting.
		HelperUtils.requestIcons(this.searchResults.getFiles(), this.searchResults.getIconsLock(), this.from_uri, this.searchResults.getFilesLock());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		synchronized (this.searchResults.getFilesLock()) {
			searchResults.notifyChanges();
		}
		// With FOR_SEARCH, or any other number passed in, the buttons are left as they are.
		if (is_search_or_file_browser == FOR_FILE_BROWSER) {
			this.searchResults.enableButtons();
		}

	}

}
