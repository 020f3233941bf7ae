/*
 * Parses a printer list from a JSON string off the UI thread, then hands the parsed printers to a
 * browser handler on the UI thread.
 */
package com.welletro.pocketcloudfull.asynctask;

import android.os.AsyncTask;

import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.json.JsonPrinterList;

public class PostPrinters extends AsyncTask<Void, String, Void> {
	BrowserHandler searchResults;
	JsonPrinterList printers;
	String json;

	public PostPrinters(BrowserHandler sr, String json) {
		this.searchResults = sr;
		this.json = json;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... params) {
		printers = new JsonPrinterList(json);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The parsed list is passed on only when a handler was supplied; with a null handler the
		// result is dropped.
		if (searchResults != null) {
			if (printers != null) {
				searchResults.populateAndShowPrinters(printers.getJsonPrinter());
			}
		}
	}

}
