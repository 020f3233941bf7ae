/*
 * Creates the virtual channels for a network URI on a background thread, then, back on the UI
 * thread, hides the waiting dialog and sends a computer search for the stored term. The search is
 * sent only after channel creation has returned. It targets every online URI from the database,
 * with an empty string as the second argument.
 */
package com.welletro.pocketcloudfull.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.helper.DataBaseHelper;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.xmpp.XmppMessages;

public class InitVirtualChannelsAndSearch extends AsyncTask<Void, String, Void>
{
	BrowserHandler		searchResults;
	String				uri;
	String				searchTerm;
	Context			con;

	public InitVirtualChannelsAndSearch(BrowserHandler browserViewHandle, String netUri, String searchTerm, Context con)
	{
		this.uri = netUri;
		this.searchResults = browserViewHandle;
		this.searchTerm = searchTerm;
		this.con = con;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		// Only the first progress value is logged.
		LogWrapper.i(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		JingleWrapper.getInstance().createVirtualChannels(uri);
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		// Holds the browser handler's files lock while the dialog is closed and the search is
		// sent, so other code locking on it cannot run in between.
		synchronized (searchResults.getFilesLock())
		{
			searchResults.hideVirtualChannelDialog();
			XmppMessages.searchComputer(DataBaseHelper.getAllOnlineUris(con), "", searchTerm);	
		}
	}
}
