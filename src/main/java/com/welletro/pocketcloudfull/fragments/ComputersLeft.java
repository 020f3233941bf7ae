/*
 * Shows the stored connections as a single-choice list in the left panel of the tablet computers
 * screen and keeps the ComputersRight panel in step with the chosen row. Rows come from
 * ConnectionManager through a private adapter that draws a group header wherever the automatic
 * flag changes between neighbouring rows. The chosen connection is remembered in three static
 * fields (id, type and automatic flag), not by position. This lets fillPresenceData find the same
 * connection again after the list is rebuilt. A long press opens a connect, edit or delete menu,
 * and a delete reloads the list and redraws the right panel.
 */
package com.welletro.pocketcloudfull.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.Connection;
import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;

import java.util.List;
import java.util.UUID;

/**
 * Computers tab left panel - list of computers.
 */
public class ComputersLeft extends ListFragment
{
	/**
	 * Static, so the remembered selection outlives any one fragment instance. The three fields
	 * identify a connection only together. A value of -1 or null means nothing has been remembered
	 * yet.
	 */
	private static long LastSelectedConnectionId = -1;

	private static String LastSelectedConnectionType = null;

	private static boolean LastSelectedConnectionIsAutoMatic = false;

	private ArrayAdapter<Connection> adapter;

	LayoutInflater applicationSettingsLeftinflater;

	ComputersRight computersright;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		fillComputers();

		final ListView lv = getListView();
		// make highlight on selected item
		lv.setSelector(R.drawable.tablet_list_selector);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setCacheColorHint(Color.WHITE);

		// Row 0 is checked first, but the remembered fields are seeded from row 0 only when the
		// adapter has at least one row.
		lv.setItemChecked(0, true);

		if (adapter.getCount() > 0)
		{
			final Connection con = adapter.getItem(0);
			LastSelectedConnectionId = con.getId();
			LastSelectedConnectionType = con.getType();
			LastSelectedConnectionIsAutoMatic = con.isAutomatic();
		}

		// find the fragment with details for the list selected item
		computersright = (ComputersRight) getFragmentManager().findFragmentById(R.id.computersright);

		// set the context menu for the items
		this.getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final android.view.View view, final ContextMenu.ContextMenuInfo menuInfo)
	{
		// Item ids 1, 2 and 3 are the case labels in onContextItemSelected, so a change here must
		// be made there too.
		menu.add(0, 1, 0, R.string.menu_connect);
		menu.add(0, 2, 0, R.string.menu_edit);
		menu.add(0, 3, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean result = false;

		// Any other id goes to the superclass so that other context menus are still handled.
		if (item.getItemId() == 1 || item.getItemId() == 2 || item.getItemId() == 3)
		{
			LogWrapper.e("serach result item.getItemId() " + item.getItemId());

			AdapterView.AdapterContextMenuInfo info = null;

			try
			{
				// The info is an AdapterContextMenuInfo only when the menu came from a list row.
				// Otherwise the method returns false at once.
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			}
			catch (final ClassCastException e)
			{
				return result;
			}

			// found out the position of the selected connection
			final Connection connection = ConnectionManager.getConnection(getActivity(), info.position);

			// highlight the selected connection
			this.getListView().setItemChecked(info.position, true);

			// The row position is used as an index into ConnectionManager's list, so that list
			// must be in the same order as the adapter.
			if (connection == null)
			{
				return result;
			}

			result = true;
			switch (item.getItemId())
			{
				case 1:
					final Intent intent = new Intent(ConnectionManager.getConnectActivityName(connection.getType(),
							connection.isAutomatic()));
					// The extra holds the list position as a string, not the connection id.
					// ComputersRight's buttons do the same.
					intent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(info.position));
					startActivity(intent);
					break;
				case 2:
					final Intent editIntent = new Intent(ConnectionManager.getEditActivityName(connection.getType(),
							connection.isAutomatic()));
					editIntent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(info.position));
					editIntent.putExtra("com.welletro.pocketcloudfull.cloud.edit", "");
					startActivity(editIntent);
					break;
				case 3:
					try
					{
						// A failed delete only shows a toast and logs. The list is still reloaded
						// and the right panel redrawn below.
						ConnectionManager.deleteConnection(getActivity(), connection);
					}
					catch (final Exception e)
					{
						Toast.makeText(getActivity(), R.string.cannot_delete, Toast.LENGTH_LONG).show();
						LogWrapper.e(getClass().getName() + ":" + e.getMessage());
					}

					final ComputersLeft appleftFrag = (ComputersLeft) getFragmentManager().findFragmentById(
							R.id.computersleft);
					int selected = 0;
					if (appleftFrag != null)
					{
						selected = appleftFrag.fillPresenceData();
					}

					final ComputersRight compRight = (ComputersRight) getFragmentManager().findFragmentById(
							R.id.computersright);
					if (compRight != null)
					{
						// After a delete the right panel shows the remembered computer, or row 0
						// when that one was deleted. If no rows are left, it shows the empty state.
						compRight.changeCurrentComputerLook(selected);
					}
					break;
				default:
					result = false;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	public void fillComputers()
	{
		// load settings
		DatabaseManager db = DatabaseManager.getInstance(getActivity().getApplicationContext());
		// Settings are read into Aux.settings before the list is built. The database is opened and
		// closed around that single read.
		db.openDB();
		Aux.settings = db.getSettings();
		db.closeDB();

		adapter = new ConnectionsArrayAdapter(getActivity(), R.layout.tablet_row, ConnectionManager.getConnections(getActivity()
				.getApplicationContext()));

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		// The remembered fields are updated before the right panel is redrawn. computersright is
		// looked up in onActivityCreated.
		setSelection(position);
		l.setItemChecked(position, true);

		final Connection con = adapter.getItem(position);
		LastSelectedConnectionId = con.getId();
		LastSelectedConnectionType = con.getType();
		LastSelectedConnectionIsAutoMatic = con.isAutomatic();

		computersright.changeCurrentComputerLook(position);
	}

	public Connection findLastSelectedConnection()
	{
		// Linear scan for the row matching all three remembered fields. It returns null when none
		// matches, for example after that connection was deleted.
		final long id = LastSelectedConnectionId;
		final String type = LastSelectedConnectionType;
		final boolean isAutomatic = LastSelectedConnectionIsAutoMatic;

		for (int i = 0; i < adapter.getCount(); i++)
		{
			final Connection c = adapter.getItem(i);
			if (c.getId() == id && c.getType().equals(type) && c.isAutomatic() == isAutomatic)
			{
				return c;
			}
		}

		return null;
	}

	public int findLastSelectedListIndex()
	{
		final long id = LastSelectedConnectionId;
		final String type = LastSelectedConnectionType;
		final boolean isAutomatic = LastSelectedConnectionIsAutoMatic;

		for (int i = 0; i < adapter.getCount(); i++)
		{
			final Connection c = adapter.getItem(i);
			if (c.getId() == id && c.getType().equals(type) && c.isAutomatic() == isAutomatic)
			{
				return i;
			}
		}

		// A miss also returns 0, so 0 can't tell "not found" from "found at row 0".
		// fillPresenceData calls findLastSelectedConnection for that test.
		return 0;
	}

	/**
	 * This rebuilds the adapter from current connection data, checks the remembered row again, and
	 * returns its index (0 if it is gone, and row 0 is then remembered).
	 */
	public int fillPresenceData()
	{
		adapter = new ConnectionsArrayAdapter(getActivity(), R.layout.tablet_row, ConnectionManager
				.getConnections(getActivity()));

		setListAdapter(adapter);

		// pos is taken before the fields are reset. If the remembered row is gone, pos is 0 and
		// row 0 becomes the remembered one, so both agree. Example: rows A, B, C with B remembered
		// and B deleted give rows A, C, pos 0, and A remembered. With no rows left the old fields
		// stay and 0 is returned.
		final int pos = findLastSelectedListIndex();
		if (findLastSelectedConnection() == null && adapter.getCount() > 0)
		{
			LastSelectedConnectionId = adapter.getItem(0).getId();
			LastSelectedConnectionType = adapter.getItem(0).getType();
			LastSelectedConnectionIsAutoMatic = adapter.getItem(0).isAutomatic();
		}
		// update selection
		this.getListView().setItemChecked(pos, true);

		adapter.notifyDataSetChanged();

		return pos;
	}

	private class ConnectionsArrayAdapter extends ArrayAdapter<Connection>
	{
		private List<Connection> connections;

		private LayoutInflater li;

		public ConnectionsArrayAdapter(final Context context, final int textViewResourceId,
				final List<Connection> items)
		{
			super(context, textViewResourceId, items);
			this.connections = items;

			li = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// connections is the same list handed to the superclass, so positions match getItem.
			final Connection c = connections.get(position);
			ViewHolder wrapper = null;
			View row = null;

			// A fresh row is inflated only when there is no recycled view. A recycled row reuses
			// the ViewHolder stored in its tag.
			if (convertView == null)
			{
				row = li.inflate(R.layout.tablet_row, null);

				wrapper = new ViewHolder();

				wrapper.icon = (ImageView) row.findViewById(R.id.connection_icon);
				wrapper.text = (TextView) row.findViewById(R.id.cloud_name);
				wrapper.header = (TextView) row.findViewById(R.id.connection_header);
				wrapper.UUID = UUID.randomUUID();
				row.setTag(wrapper);
			}
			else
			{
				wrapper = (ViewHolder) convertView.getTag();
				row = convertView;
			}

			// show a group header above the first row of each group
			String groupName = null;
			// A header is shown at row 0 and wherever the automatic flag differs from the row
			// above. Example: manual, manual, automatic gives headers at rows 0 and 2. Each group
			// gets one header only if rows with the same flag are adjacent.
			if (position == 0 || connections.get(position - 1).isAutomatic() != connections.get(position).isAutomatic())
			{
				if (connections.get(position).isAutomatic())
				{
					// The discovered-group title reads "on" unless Jingle is logged out or logging
					// out.
					if (!JingleWrapper.getInstance().isLoggedOut() && !JingleWrapper.getInstance().isLoggingOut())
					{
						groupName = " "
								+ getResources().getText(R.string.discoverd_connections_on).toString();
					}
					else
					{
						groupName = " "
								+ getResources().getText(R.string.discoverd_connections_off).toString();
					}
				}
				else
				{
					groupName = " " + getResources().getText(R.string.manual_connections).toString();
				}
			}

			if (groupName != null)
			{
				wrapper.header.setEnabled(true);
				wrapper.header.setVisibility(View.VISIBLE);
				wrapper.header.setText(groupName);
			}
			else
			{
				// A recycled row may still show the header from its previous position, so it is
				// hidden explicitly.
				wrapper.header.setVisibility(View.GONE);
				wrapper.header.setEnabled(false);
			}

			wrapper.text.setText(c.listName());
			wrapper.icon.setImageBitmap(ConnectionManager.getIcon(getActivity().getApplicationContext(),
					c));
			return row;
		}
	}

	class ViewHolder
	{
		UUID UUID;

		TextView header;

		ImageView icon;

		TextView text;
	};

}
