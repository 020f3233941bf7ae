/*
 * A list fragment that shows file listings from a remote host and lets the user browse folders, go
 * back, sort, and act on single files. Browse requests go out as JSON command 16 through
 * JingleWrapper to the browsed URI. Replies fill `files` from outside this class, and
 * notifyChanges then re-sorts and rebinds the adapter. `paths` is a stack of parent prefixes used
 * by the back control. Printing takes two steps: the print menu item asks the host for printers,
 * then populateAndShowPrinters posts PrinterPoster to show dialog 17, and printerListener sends
 * the file.
 */
package com.welletro.pocketcloudfull.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.TabletConnectionActivity;
import com.welletro.pocketcloudfull.adapters.PrinterAdapter;
import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.browser.FileArrayAdapter;
import com.welletro.pocketcloudfull.fileoperations.EmailLauncher;
import com.welletro.pocketcloudfull.fileoperations.FileSystem;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.json.JSONFile;
import com.welletro.pocketcloudfull.json.JSONFileRequest;
import com.welletro.pocketcloudfull.json.JsonCommand;
import com.welletro.pocketcloudfull.json.JsonPrinter;
import com.welletro.pocketcloudfull.json.sort.SortByDate;
import com.welletro.pocketcloudfull.json.sort.SortByName;
import com.welletro.pocketcloudfull.json.sort.SortBySize;
import com.welletro.pocketcloudfull.virtualchannel.VirtualChannelHandler;
import com.welletro.pocketcloudfull.xmpp.XmppMessages;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SearchResults extends ListFragment implements BrowserHandler {

	/**
	 * Re-sorts only when the chosen position differs from currentSort, so a repeated callback for
	 * the same position does no work; positions 0, 1 and 2 map to name, date and size in sort.
	 */
	public class SortListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (currentSort != pos) {
				currentSort = pos;
				sort(pos);
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * printerAdapter must be set before showDialog(17), because printerListener reads the chosen
	 * printer from it.
	 */
	public class PrinterPoster implements Runnable {
		List<JsonPrinter> printers;
		Activity owner;

		public PrinterPoster(List<JsonPrinter> pprinters, Activity activity) {
			printers = pprinters;

			owner = activity;
		}

		@Override
		public void run() {
			printerAdapter = new PrinterAdapter(owner, R.layout.printer_row, printers);
			// 17: printer selection dialog
			getActivity().showDialog(17);
		}
	}

	/**
	 * Full remote path of the file to print, kept between the print menu item and the printer
	 * choice.
	 */
	String										lastSelectedPrintFile;
	/**
	 * Guards `files` and adapter swaps; it stays null until onActivityCreated, and synchronizing
	 * on null throws NullPointerException.
	 */
	Object										filesLock;
	LayoutInflater								applicationSettingsLeftinflater;
	PrinterAdapter								printerAdapter;
	Spinner										sort_spinner;
	TextView									back				= null;
	String										parent				= "";
	/**
	 * Name of the last folder entered; reset to null by back and used to rebuild `paths` when the
	 * new parent is empty.
	 */
	String										lastClicked			= null;
	String										lastDeleted			= "";
	/**
	 * Remote peer set by startInitalBrowsing, and the target of back requests.
	 */
	String										browsedUri;
	int											currentSort;
	Object										iconLock;
	FileArrayAdapter							adapter;
	/**
	 * One parent prefix is pushed per folder entered and one is popped per back press.
	 */
	LinkedList<String>							paths;
	List<JSONFile>								files;
	/**
	 * Depends on lastClickedJsonFile and lastSelectedPrintFile, which are both set by the print
	 * menu item before dialog 17 appears.
	 */
	public AdapterView.OnItemClickListener		printerListener	= new AdapterView.OnItemClickListener() {
																	public void onItemClick(AdapterView parent, View v, int position, long id) {
																		JsonPrinter printer = printerAdapter.getItem(position);
																		LogWrapper.e("Selected Printer: " + printer.getPrinterName());
																		getActivity().dismissDialog(17);
																		XmppMessages.sendPrinterFile(lastClickedJsonFile.getUri(), printer.getPrinterName(),
																				lastSelectedPrintFile);
																	}
																};

	JSONFile									lastClickedJsonFile;

	@Override
	public Object getFilesLock() {
		return filesLock;
	}

	public void setFilesLock(Object filesLock) {
		this.filesLock = filesLock;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the fragment container does not supply layout params.
		View view = inflater.inflate(R.layout.tablet_file_list, null);
		back = (TextView) view.findViewById(R.id.tablet_back);
		back.setOnClickListener(clickHandler);
		sort_spinner = (Spinner) view.findViewById(R.id.sort_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.sort_by_array, R.layout.sort_spinner_dropdown);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort_spinner.setAdapter(adapter);
		sort_spinner.setOnItemSelectedListener(new SortListener());
		// Matches the spinner's default position 0, so the first selection callback does not
		// trigger a sort.
		currentSort = 0;
		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.menu_title);
		// item ids: 4 app folder, 5 sd card, 6 print, 7 e-mail
		if (Aux.EXTERNALSTORAGEAVAILABE && Aux.EXTERNALSTORAGEWRITABLE)
			menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_copy_to_sddcard);
		// The app folder, print and mail entries are added every time; the SD card entry is added
		// only when external storage is available and writable.
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_copy_to_application_folder);
		menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_print_file_remote);
		menu.add(Menu.NONE, 7, Menu.NONE, R.string.attach_file_to_mail);
	}

	public PrinterAdapter getPrinterAdapter() {
		return printerAdapter;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LogWrapper.e("serach result item.getItemId() " + item.getItemId());
		// Only ids 4 to 7 are handled here; other ids go to the superclass.
		if (item.getItemId() == 4 || item.getItemId() == 5
				|| item.getItemId() == 6 || item.getItemId() == 7) {
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			}
			catch (ClassCastException e) {
				return true;
			}
			// info.position indexes `files` directly, so rows and list entries must line up one to
			// one.
			JSONFile jsonFile = files.get(info.position);
			lastClickedJsonFile = jsonFile;
			String filepath;
			// file type 2: regular file
			switch (item.getItemId()) {
				case 4:
					// Only file type 2 is acted on; for other types nothing happens, but the item
					// still counts as handled.
					if (lastClickedJsonFile.getFT() == 2) {
						// No separator is inserted, so a base of "docs/" and a target of "a.txt"
						// give "docs/a.txt".
						filepath = lastClickedJsonFile.getHeader().getBf() + lastClickedJsonFile.getTG();
						FileSystem fsInstance = FileSystem.getInstance();
						String localpath = fsInstance.localPathConverter(getActivity().getFilesDir().getAbsolutePath(), filepath);
						LogWrapper.e(" Will save to" + localpath);
						// A null handler and null callback mean nothing further runs after the
						// download.
						fsInstance.requestFileData(localpath, filepath, 204800, null, null);
					}
					break;
				case 5:
					if (lastClickedJsonFile.getFT() == 2) {
						filepath = lastClickedJsonFile.getHeader().getBf() + lastClickedJsonFile.getTG();
						FileSystem fsInstance = FileSystem.getInstance();
						// Same as case 4, but the local copy goes under the external storage root
						// instead of the app files directory.
						String localpath = fsInstance.localPathConverter(Environment.getExternalStorageDirectory().getAbsolutePath(),
								filepath);
						LogWrapper.e(" Will save to" + localpath);
						fsInstance.requestFileData(localpath, filepath, 204800, null, null);
					}
					break;
				case 6:
					if (lastClickedJsonFile.getFT() == 2) {
						lastSelectedPrintFile = lastClickedJsonFile.getHeader().getBf() + lastClickedJsonFile.getTG();
						// The printer list comes back later through populateAndShowPrinters.
						XmppMessages.sendShowAllPrinters(lastClickedJsonFile.getUri());
					}
					break;
				case 7:
					if (lastClickedJsonFile.getFT() == 2) {
						filepath = lastClickedJsonFile.getHeader().getBf() + lastClickedJsonFile.getTG();
						// The cast throws ClassCastException if the host activity is not
						// TabletConnectionActivity.
						Handler handler = ((TabletConnectionActivity) getActivity()).getHandler();
						FileSystem fsInstance = FileSystem.getInstance();
						String localpath = fsInstance.localPathConverter(getActivity().getFilesDir().getAbsolutePath(), filepath);
						LogWrapper.e(" Will save to" + localpath);
						EmailLauncher emailLouncher = new EmailLauncher(localpath, getActivity());
						// The download goes to the app files directory, and EmailLauncher is
						// passed with the handler so the mail step uses that local path.
						fsInstance.requestFileData(localpath, filepath, 204800, handler, emailLouncher);
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	View.OnClickListener	clickHandler	= new View.OnClickListener() {
										public void onClick(View v) {
											switch (v.getId()) {
												case R.id.tablet_back:
													disableButtons();
													String aux = "";
													showBackFiles();
													// With an empty stack, aux stays "" and a request
													// for an empty path is sent.
													if (!paths.isEmpty()) {
														aux = paths.getLast();
														paths.removeLast();
													}
													lastDeleted = aux;
													// The request uses type 3 (folder) with the path and
													// its length, e.g. "docs/" gives length 5.
													JSONFileRequest fr = new JSONFileRequest(3, aux.length(), aux);
													// 16: browse command
													JsonCommand command = new JsonCommand(16, 0, fr.toJsonString());
													JingleWrapper.getInstance().sendXmpp(browsedUri, command.toJsonString());
													// Old entries are cleared right away, so the list
													// stays empty until the reply refills it.
													files.clear();
													adapter.notifyDataSetChanged();
													lastClicked = null;
													break;
											}
										}
									};

	/**
	 * Hides back and sort while a listing request is pending.
	 */
	public void disableButtons() {
		back.setVisibility(View.GONE);
		sort_spinner.setVisibility(View.GONE);
	}

	public void enableButtons() {
		back.setVisibility(View.VISIBLE);
		sort_spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * The printer list is handed to the activity's Handler, so PrinterPoster runs on that
	 * handler's looper thread.
	 */
	public void populateAndShowPrinters(List<JsonPrinter> printers) {
		((TabletConnectionActivity) getActivity()).getHandler().post(
				new PrinterPoster(printers, getActivity()));
	}

	public List<JSONFile> getFiles() {
		return files;
	}

	public Object getIconLock() {
		return iconLock;
	}

	/**
	 * Needs sort_spinner from onCreateView and filesLock from onActivityCreated. setSelection(0)
	 * does not cause a re-sort because currentSort is already 0.
	 */
	public void reInitSearch() {
		currentSort = 0;
		sort_spinner.setSelection(0);
		this.paths = new LinkedList<String>();
		synchronized (getFilesLock()) {
			this.files = new LinkedList<JSONFile>();
			this.adapter = new FileArrayAdapter(getActivity(), R.layout.tablet_row_search, this.files);
			setListAdapter(this.adapter);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setCacheColorHint(Color.WHITE);
		lv.setItemChecked(0, true);
		// Created before reInitSearch, which synchronizes on filesLock.
		iconLock = new Object();
		filesLock = new Object();
		reInitSearch();
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		JSONFile item = files.get(position);
		lastClickedJsonFile = item;
		LogWrapper.e("filejson " + item);
		LogWrapper.e("filejson COME ON :" + item.getFA());
		// file type 2 with attribute 1: video file, file type 3: folder
		if ((item.getFT() == 2) && (item.getFA() == 1)) {
			String filepath = item.getHeader().getBf() + item.getTG();

			Intent videoBoost = new Intent("com.welletro.pocketcloudfull.VideoActivity");
			videoBoost.putExtra("VIDEO_BOOST_FILE_PATH", filepath);
			videoBoost.putExtra("VIRTUAL_CHANNEL", VirtualChannelHandler.OVER_AETHER);
			startActivity(videoBoost);

			LogWrapper.e("will ask for video" + filepath);

		} else if (item.getFT() == 3) {
			synchronized (getFilesLock()) {
				files.clear();
				adapter.notifyDataSetChanged();
			}
			String tempParent = item.getHeader().getBf();
			// When the first saved prefix and the new parent are both empty, the folder name is
			// pushed instead. Trace: entering "docs" from the root pushes "" and sets lastClicked
			// to "docs"; entering a child that also reports base "" pushes "docs", giving ["",
			// "docs"].
			if ((paths.size() > 0) && (paths.get(0).equals("")) && (tempParent.equals(""))) {
				if (lastClicked == null) lastClicked = lastDeleted;
				paths.add(lastClicked);
			}
			else
				paths.add(tempParent);
			lastClicked = item.getTG();
			disableButtons();
			// The request path is the parent prefix plus the folder name, sent to the item's own
			// URI.
			JSONFileRequest fr = new JSONFileRequest(item.getFT(), item.getFL(), tempParent + item.getTG());
			JsonCommand command = new JsonCommand(16, 0, fr.toJsonString());
			JingleWrapper.getInstance().sendXmpp(item.getUri(), command.toJsonString());
		}
	}

	/**
	 * Only logs each stacked path with its index.
	 */
	public void showBackFiles() {
		int i = 0;
		for (String file : paths) {
			LogWrapper.e(i + " " + file);
			i++;
		}
	}

	/**
	 * Called after `files` is refilled; sort already rebinds a new adapter, and nesting the lock
	 * is allowed because Java monitors are reentrant.
	 */
	public void notifyChanges() {
		synchronized (getFilesLock()) {
			sort(currentSort);
			adapter = new FileArrayAdapter(this.getActivity(), R.layout.tablet_row_search, this.files);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Any sort_type other than 0, 1 or 2 leaves the order as it is, but a new adapter is still
	 * bound.
	 */
	public void sort(int sort_type) {
		synchronized (getFilesLock()) {
			switch (sort_type) {
				case 0:
					Collections.sort(this.files, new SortByName());
					break;
				case 1:
					Collections.sort(this.files, new SortByDate());
					break;
				case 2:
					Collections.sort(this.files, new SortBySize());
					break;
			}
			adapter = new FileArrayAdapter(this.getActivity(), R.layout.tablet_row_search, this.files);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void startInitalBrowsing(String uri) {
		browsedUri = uri;
		// Browse command 16 with an empty payload asks for the top-level listing.
		JsonCommand command = new JsonCommand(16, 0, "");
		LogWrapper.e("JS ON: " + command.toJsonString());
		JingleWrapper.getInstance().sendXmpp(uri, command.toJsonString());

	}

	@Override
	public Object getIconsLock() {
		return iconLock;
	}
}
