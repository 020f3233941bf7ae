/*
 * Creates virtual channels for a URI on a worker thread, then starts browsing from that URI on the
 * UI thread. AsyncTask runs onPostExecute only after doInBackground returns, so browsing begins
 * only once the channel setup call has finished. The handler's files lock is held while browsing
 * is started.
 */
package com.welletro.pocketcloudfull.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;

public class InitVirtualChannels extends AsyncTask<Void, String, Void> {
	BrowserHandler searchResults;
	String uri;

	public InitVirtualChannels(BrowserHandler sr, String o) {
		this.uri = o;
		this.searchResults = sr;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		LogWrapper.i(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... params) {
		JingleWrapper.getInstance().createVirtualChannels(uri);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		synchronized (this.searchResults.getFilesLock()) {
			this.searchResults.startInitalBrowsing(uri);
		}

	}

}
