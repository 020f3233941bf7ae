/*
 * Blocks a worker thread until the search results' files lock is free, then releases it at once;
 * nothing runs inside the lock, and the finishing step only calls the base class.
 */
package com.welletro.pocketcloudfull.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfull.fragments.SearchResults;
import com.welletro.pocketcloudfull.helper.LogWrapper;

public class PostIcon extends AsyncTask<Void, String, Void> {
	SearchResults searchResults;
	String uri;

	public PostIcon(SearchResults sr, String o) {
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
		synchronized (searchResults.getFilesLock()) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

}
