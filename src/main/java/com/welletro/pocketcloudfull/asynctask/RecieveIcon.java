/*
 * Adds one received icon, built from the given data, to the shared icon store on a worker thread,
 * giving the helper the handler's icons lock, then logs when done.
 */
package com.welletro.pocketcloudfull.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.browser.HelperUtils;
import com.welletro.pocketcloudfull.helper.LogWrapper;

public class RecieveIcon extends AsyncTask<Void, String, Void> {
	BrowserHandler searchResults;
	String data;

	public RecieveIcon(String data, BrowserHandler sr) {
		this.data = data;
		this.searchResults = sr;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... params) {
		HelperUtils.addIcon(data, this.searchResults.getIconsLock());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread once addIcon has returned.
		LogWrapper.e("Recieve finished");
	}

}
