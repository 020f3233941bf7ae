/*
 * Fills the right panel of the tablet computers screen with a summary of the connection at a given
 * index in ConnectionManager's list. If the index is past the end, it shows an add-computer prompt
 * instead. Each changeCurrentComputerLook call empties the activity's placeholder layout and adds
 * a freshly inflated view. It also checks the same index in ComputersLeft, so both fragments must
 * be attached under the ids computersleft and computersright. The summary buttons start connect or
 * edit activities keyed by that index, or start file browsing through SearchResults for the
 * connection remembered by ComputersLeft.
 */
package com.welletro.pocketcloudfull.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.Connection;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.TabletConnectionActivity;
import com.welletro.pocketcloudfull.asynctask.InitVirtualChannels;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.vnc.VncConnectionListAdapter;

import java.util.List;

/**
 * It is responsible for showing a panel with connection information nearby panel they are on left side.
 * Has button "Connect" - responsible for connecting user to computer that is selected in panel on left side
 * Also has options "Setting" which will take you to edit that connection.
 */
public class ComputersRight extends Fragment
{
	View.OnClickListener startSession = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
		}
	};

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		final View view = inflater.inflate(R.layout.tablet_computers_page, null);

		return view;
	}

	public void populateComputerLook(final int position)
	{
		// Delegates unchanged to changeCurrentComputerLook.
		changeCurrentComputerLook(position);
	}

	public void changeCurrentComputerLook(final int computerNumber)
	{
		final ComputersLeft computersLeft = (ComputersLeft) getFragmentManager().findFragmentById(R.id.computersleft);
		computersLeft.getListView().setItemChecked(computerNumber, true);

		final LayoutInflater linflater = LayoutInflater.from(getActivity());
		// The list is read again from ConnectionManager, not taken from ComputersLeft's adapter.
		// The index is only meaningful if both lists have the same order.
		final List<Connection> connections = ConnectionManager.getConnections(getActivity().getApplicationContext());
		// remove everything from computer screen and fill with information for connection that has been clicked on
		final LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tablet_computer_settings_emptylayout);
		// Clearing first keeps at most one summary or prompt in the placeholder.
		ll.removeAllViewsInLayout();
		// this is tricky place, the program is looking for computer number.
		// what if it changes id??
		if (connections.size() > computerNumber)
		{
			// An index within range shows a summary. Example: with 3 connections, index 2 shows
			// the third one, while index 3 shows the prompt. With no connections, every index
			// shows the prompt.
			final View connectionSummaryTunning = linflater.inflate(R.layout.tablet_connection_summary, null);
			final Connection conn = connections.get(computerNumber);
			final ImageView conImage = (ImageView) connectionSummaryTunning
					.findViewById(R.id.connection_type_icon_id);

			// The icon is chosen by type ("vnc", "rdp" or "view"), with the _na variant when the
			// status contains "offline". Any other type keeps the layout's own icon.
			if(conn.getType().equals("vnc")) {
				if(!conn.getStatus().contains("offline")) {
					conImage.setImageResource(R.drawable.tablet_main_vnc);
				} else {
					conImage.setImageResource(R.drawable.tablet_main_vnc_na);
				}
			} else if(conn.getType().equals("rdp")) {
				if(!conn.getStatus().contains("offline")) {
					conImage.setImageResource(R.drawable.tablet_main_rdp);
				} else {
					conImage.setImageResource(R.drawable.tablet_main_rdp_na);
				}
			} else if(conn.getType().equals("view")) {
				if(!conn.getStatus().contains("offline")) {
					conImage.setImageResource(R.drawable.tablet_main_vmware);
				} else {
					conImage.setImageResource(R.drawable.tablet_main_vmware_na);
				}
			}

			// retrieve widgets for the current connection
			final TextView summary = (TextView) connectionSummaryTunning.findViewById(R.id.computer_summary_name_id);
			final TextView available = (TextView) connectionSummaryTunning.findViewById(R.id.computer_summary_status_id);
			final Button connect = (Button) connectionSummaryTunning.findViewById(R.id.connect_button_id);
			final Button setting = (Button) connectionSummaryTunning.findViewById(R.id.connection_setting_botton_id);
			final Button fileBrowser = (Button) connectionSummaryTunning.findViewById(R.id.filebrowser_botton_id);

			// hide the file browser button when the file browser is disabled
			if (Aux.FILE_BROWSER == 0)
			{
				fileBrowser.setVisibility(View.GONE);
			}

			// set connection registered name
			summary.setText(conn.listName());
			// set available or not
			if (conn.getStatus().contains("offline"))
			{
				// Only a status containing "offline" reads unavailable. Both "online" and an
				// unchecked status read available.
				available.setText(getResources().getString(R.string.unavailable));
			}
			else if (conn.getStatus().contains("online"))
			{
				available.setText(getResources().getString(R.string.available));
			}
			else
			{
				// not checked yet
				available.setText(getResources().getString(R.string.available));
			}

			ll.addView(connectionSummaryTunning);

			final View.OnClickListener clickHandler = new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					switch (v.getId())
					{
						case R.id.connect_button_id:
							// Only an automatic connection whose status equals "offline", ignoring
							// case, is stopped. The dialog text resources are set on
							// TabletConnectionActivity before dialog 4 is shown.
							if (conn.isAutomatic() && conn.getStatus().equalsIgnoreCase("offline"))
							{
								TabletConnectionActivity.messageTitleResource = R.string.jingle_offline_connection_t;
								TabletConnectionActivity.messageResource = R.string.jingle_offline_connection;

								getActivity().showDialog(4);
							}
							else
							{
								final Intent intent = new Intent(ConnectionManager.getConnectActivityName(conn.getType(),
										conn.isAutomatic()));
								// The listener captures computerNumber, so the index is the one
								// current when this summary was built.
								intent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(computerNumber));
								startActivity(intent);
							}
							break;
						case R.id.connection_setting_botton_id:
							final Intent editIntent = new Intent(ConnectionManager.getEditActivityName(conn.getType(),
									conn.isAutomatic()));
							editIntent.putExtra("com.welletro.pocketcloudfull.cloud.id", String.valueOf(computerNumber));
							editIntent.putExtra("com.welletro.pocketcloudfull.cloud.edit", "");
							startActivity(editIntent);
							break;
						case R.id.filebrowser_botton_id:
							((TabletConnectionActivity) getActivity()).showFileSearch(true);

							final ComputersLeft computersleft = (ComputersLeft) getFragmentManager().findFragmentById(
									R.id.computersleft);
							// The file browser acts on ComputersLeft's remembered connection, not
							// on computerNumber. The two agree when the panel was drawn from a
							// list click.
							final Connection connection = computersleft.findLastSelectedConnection();
							if (connection != null)
							{
								if (connection.getStatus().equals("offline"))
								{
									Toast.makeText(getActivity(), R.string.operation_on_offline,
											Toast.LENGTH_LONG).show();
								}
								else if (!connection.isAutomatic())
								{
									// Only automatic connections that are not offline go on to
									// browsing. Manual ones get a warning toast.
									Toast.makeText(getActivity(), R.string.file_browser_warning, Toast.LENGTH_LONG).show();
								}
								else
								{
									final SearchResults searchResults = (SearchResults) getFragmentManager()
											.findFragmentById(R.id.searchresults);
									searchResults.reInitSearch();

									String uri = null;
									// The host comes from a VNC connection and the address from an
									// RDP one. For any other type uri stays null and nothing
									// starts.
									if (connection instanceof VncConnectionListAdapter)
									{
										uri = ((VncConnectionListAdapter) connection).getConnection().getHost();
									}
									else if (connection instanceof RdpConnectionListAdapter)
									{
										uri = ((RdpConnectionListAdapter) connection).getConnection().getAddress();
									}

									if (uri != null)
									{
										// When AETHER_VIRTUAL_CHANNEL is 1, browsing is handed to
										// the InitVirtualChannels async task with the search panel
										// and uri. Otherwise it starts directly.
										if (Aux.AETHER_VIRTUAL_CHANNEL == 1)
										{
											final InitVirtualChannels c = new InitVirtualChannels(searchResults, uri);
											c.execute();
										}
										else
										{
											searchResults.startInitalBrowsing(uri);
										}
									}
								}
							}

						default:
							break;
					}
				}
			};

			fileBrowser.setOnClickListener(clickHandler);
			connect.setOnClickListener(clickHandler);
			setting.setOnClickListener(clickHandler);
		}
		else
		{
			// show 'plus' icon, show reminder "Add computer?"
			final View connectionSummaryTunning = linflater.inflate(R.layout.tablet_connection_summary_no_computers,
					null);

			final View.OnClickListener clickHandler = new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Tapping the plus icon asks the activity to show dialog 13.
					getActivity().showDialog(13);
				}
			};

			((ImageView) connectionSummaryTunning.findViewById(R.id.tablet_icon_blank_id)).setOnClickListener(clickHandler);
			ll.addView(connectionSummaryTunning);
		}

		ll.refreshDrawableState();
	}
}
