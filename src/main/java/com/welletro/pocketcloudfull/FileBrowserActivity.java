/*
 * Shows the files of a remote machine in a list and lets the user walk its folders, sort the
 * entries, copy a file locally or send it to a remote printer. Requests go out as JSON commands
 * through JingleWrapper.sendXmpp to the uri taken from the launching intent. Replies arrive as
 * broadcasts, which filesResultReceiver hands to async tasks together with this activity. The
 * files list backs every adapter built here, and getFiles and getFilesLock expose it and its lock
 * to other classes. The paths stack of parent prefixes lets the back button request earlier
 * folders again.
 */
package com.welletro.pocketcloudfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.welletro.pocketcloudfull.adapters.PrinterAdapter;
import com.welletro.pocketcloudfull.asynctask.InitVirtualChannels;
import com.welletro.pocketcloudfull.asynctask.PostPrinters;
import com.welletro.pocketcloudfull.asynctask.PostRecievedFiles;
import com.welletro.pocketcloudfull.asynctask.RecieveIcon;
import com.welletro.pocketcloudfull.browser.BrowserHandler;
import com.welletro.pocketcloudfull.browser.FileArrayAdapter;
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
import com.welletro.pocketcloudfull.services.AutoDiscovery;
import com.welletro.pocketcloudfull.xmpp.XmppMessages;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
 * We implement File manager GUI
 */


public class FileBrowserActivity extends ListActivity implements BrowserHandler {

	/**
	 * Menu item ids matched in onContextItemSelected.
	 */
	private final int MENU_ITEM_COPY_TO_APP_FOLDER = 1;
	private final int MENU_ITEM_COPY_TO_SD = 2;
	private final int MENU_PRINT_FILE_REMOTE = 3;
	
	/**
	 * Dialog id shared by showDialog, removeDialog, dismissDialog and onCreateDialog.
	 */
	private final int PRINTER_DIALOG = 0;
	
	// Adapter to display list data
	FileArrayAdapter adapter;
	// Row layout of the list, set again on each turn of the screen
	int layout = R.layout.row_search;
	
	// Basic Controls
    Button backButton;
    Button sortButton;
    
    /**
     * Created in onCreate on the UI thread, so runnables posted to it, such as PrinterPoster, run
     * on that thread.
     */
    Handler handler;
    
    // Connection parameters with remote machine
    String uri = null;
    
    // This is the array of File instances to populate the list
    List<JSONFile> files;
    // This is to synchronize access on files list between Filebrowser and Jingle data receiver
    Object filesLock;
    
    // Inter thread interoperation
    Object iconLock;
    
    // fallback to the previous step of browsing
    LinkedList<String> paths;
    /**
     * Name of the folder last opened from the list; reset to null by the back button, after which
     * onListItemClick falls back to lastDeleted.
     */
    String lastClicked = null;
    /**
     * Path popped by the most recent back press; starts empty.
     */
    String lastDeleted = "";

    // Sorting spinner
    int currentSort;
    Spinner sort_spinner;
	
    // This will be the context of this activity to be passed around
    FileBrowserActivity this_activity;
    
    /**
     * Full remote path (folder prefix plus name) chosen for printing, kept until a printer is
     * picked in the dialog.
     */
    String lastSelectedPrintFile;
    
    // This is the adapter containing printers list
    PrinterAdapter printerAdapter;

    // We are internally calling native code and loading library
    static{
        // Runs once when the class is first loaded, before any instance is created.
        System.loadLibrary("wyse");
    }
    
    /**
     * The buttons start hidden. The files list and its adapter are created before any request goes
     * out, since replies fill that same list. The service is bound with flag 0, so this bind does
     * not start it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list);
        
        getListView().setOnCreateContextMenuListener(this);

        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(clickHandler);
        
        sortButton = (Button) findViewById(R.id.sort);
        sort_spinner = (Spinner) findViewById(R.id.sort_spinner);
        sort_spinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.sort_by_array, R.layout.sort_spinner_dropdown));
        sort_spinner.setOnItemSelectedListener(new SortListener());
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sort_spinner.performClick();
            }
        });

        disableButtons();
        
        this_activity = this;
        
        // Binding to AutoDiscovery service to directly send data
        final Intent i = new Intent(FileBrowserActivity.this, AutoDiscovery.class);
        bindService(i, this.onService, 0);
        // Registering receiver to the FileBrowser
        registerReceiver(filesResultReceiver, new IntentFilter("com.welletro.pocketcloudfull.services.jingleservice.filebrowser"));
        
        handler = new Handler(); 
                
        files = new LinkedList<JSONFile>();
        adapter = new FileArrayAdapter(this, R.layout.row_search, files);
        setListAdapter(adapter);
        
        iconLock = new Object();
        currentSort = 0;
        paths = new LinkedList<String>();
        filesLock = new Object();
        
        // A missing extra leaves uri null, which makes startInitalBrowsing finish the activity and
        // onListItemClick do nothing.
        uri = getIntent().getStringExtra(Aux.JINGE_REMOTE_MACHINE_URI);
        
        // Show All files in remote Machine
        currentSort = 0;
    	
        // With the virtual-channel flag at 1, browsing waits for InitVirtualChannels; otherwise
        // the full listing is requested right away.
        if(Aux.AETHER_VIRTUAL_CHANNEL == 1){
        	// Initializing virtual channels
        	// All communications are performed after succesfull virtual channels init
        	(new InitVirtualChannels(this, uri)).execute();
        }else{
        	startInitalBrowsing(uri);
        }
    }
    
    /**
     * The SD card entry appears only when the Aux flags report external storage both available and
     * writable; the other two entries are always added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.menu_title);
        if(Aux.EXTERNALSTORAGEAVAILABE &&
           Aux.EXTERNALSTORAGEWRITABLE)
        	menu.add(0, MENU_ITEM_COPY_TO_SD, 0, R.string.menu_copy_to_sddcard);
        menu.add(0, MENU_ITEM_COPY_TO_APP_FOLDER, 0, R.string.menu_copy_to_application_folder);
        menu.add(0, MENU_PRINT_FILE_REMOTE, 0, R.string.menu_print_file_remote);
    }

    /**
     * Menu info of another type is absorbed by returning true. Each action handles only plain
     * files (FT 2), and the remote path is the header's folder prefix (getBf) plus the entry name
     * (getTG). Printing only stores that path and asks the remote side for its printers; the
     * dialog opens when the printer reply arrives. Unknown ids return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return true;
        }

        // info.position indexes the same files list the adapter shows.
        JSONFile filejson = files.get(info.position);
        switch(item.getItemId()) {
            case MENU_ITEM_COPY_TO_APP_FOLDER: {
                // file type 2 is a plain file
                if(filejson.getFT() == 2){
                	String filepath = filejson.getHeader().getBf() + filejson.getTG();
                	FileSystem.getInstance().requestFileData(getFilesDir().getAbsolutePath(), filepath, 204800, null, null);
                }
                return true;
            }
            case MENU_ITEM_COPY_TO_SD: {
                if(filejson.getFT() == 2){
                	String filepath = filejson.getHeader().getBf() + filejson.getTG();
                	FileSystem.getInstance().requestFileData(Environment.getExternalStorageDirectory() + "/", filepath, 204800, null, null);
                }
                return true;
            }     
            case MENU_PRINT_FILE_REMOTE: {
                if(filejson.getFT() == 2){
                	lastSelectedPrintFile = filejson.getHeader().getBf() + filejson.getTG();
                	XmppMessages.sendShowAllPrinters(uri);
                }
                return true;
            }  
        }
        return false;
    }

	
	
	/**
	 * Sends command 16 with an empty payload, whereas folder requests carry a JSONFileRequest; a
	 * null uri logs and finishes the activity.
	 */
	public void startInitalBrowsing(String uri) {
        if(uri != null){
	      	// command 16: show all files found
	      	JsonCommand command = new JsonCommand(16, 0, "");
			LogWrapper.e("JS ON: "+command.toJsonString());
	      	JingleWrapper.getInstance().sendXmpp(uri, command.toJsonString());
       }else{
      	 LogWrapper.e("No User URI is passed to FB");
      	 finish();
       }
	}

	/**
	 * Switches the row layout for the new orientation and rebuilds the adapter over the same files
	 * list. The layout field is kept so the later rebuilds in notifyChanges and sort use it too;
	 * any other orientation keeps the current adapter.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    		layout = R.layout.row_search_horizontal;
    		adapter = new FileArrayAdapter(this, layout, files);
            setListAdapter(adapter);
    	}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
    		layout = R.layout.row_search;
    		adapter = new FileArrayAdapter(this, layout, files);
            setListAdapter(adapter);
    	}
	}

	/*
	 * Shows the printer selection dialog for the given printers
	 */
	public class PrinterPoster implements Runnable{

		List<JsonPrinter> printers;
		
		public PrinterPoster(List<JsonPrinter> prs){
			printers = prs;
		}
		
		/**
		 * Runs on the UI thread through handler. The adapter is assigned before showDialog because
		 * onCreateDialog reads printerAdapter when it builds the list view.
		 */
		@Override
		public void run() {
			printerAdapter = new PrinterAdapter(this_activity, R.layout.printer_row, printers);
			removeDialog(PRINTER_DIALOG); // built again around this list
			showDialog(PRINTER_DIALOG);
		}
		
	}
	
	/**
	 * Posts the work to handler so the adapter and dialog are touched only on the UI thread,
	 * whichever thread calls this.
	 */
	@Override
	public void populateAndShowPrinters(List<JsonPrinter> printers) {
		handler.post(new PrinterPoster(printers));
	}

	public Object getIconsLock(){
		return iconLock;
	}
	
    /**
     * No binder is stored, so nothing here calls the service directly.
     */
    private ServiceConnection onService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        }

        public void onServiceDisconnected(ComponentName classname) {
        }
    }; 
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    /**
     * Undoes the registerReceiver and bindService calls made in onCreate.
     */
    @Override 
    public void onDestroy() {
    	this.unregisterReceiver(this.filesResultReceiver);
    	this.unbindService(onService);
    	super.onDestroy(); 
    } 
	

    /**
     * Broadcasts lacking the message or the sender uri are ignored, and from_uri is passed on to
     * the tasks rather than compared with uri. Commands 16 (folder listing) and 25 (search
     * results) both go to PostRecievedFiles in different modes, 17 carries icons and 44 printers;
     * any other id is dropped.
     */
    private BroadcastReceiver filesResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	    	String message = intent.getExtras().getString("FILE_BROWSER_RETUNED_FILES");
			String from_uri = intent.getExtras().getString(Aux.JINGE_REMOTE_MACHINE_URI);
	    	if(message != null && from_uri != null){
				JsonCommand command = new JsonCommand(message);
				
				if(command != null)
				switch(command.getCmdId()){
					case 16: // Post files
						new PostRecievedFiles(command.getData(), FileBrowserActivity.this.this_activity, from_uri, PostRecievedFiles.FOR_FILE_BROWSER).execute();
						break;
					case 25: // Search results
						new PostRecievedFiles(command.getData(), FileBrowserActivity.this.this_activity, from_uri, PostRecievedFiles.FOR_SEARCH).execute();
						break;
					case 17: // Post Icons
						new RecieveIcon(command.getData(),FileBrowserActivity.this.this_activity).execute();
						break;
					case 44: // Printers list
						(new PostPrinters(FileBrowserActivity.this.this_activity, command.getData())).execute();
						break;
					default:
						break;
				}
	    	}
        }
    };

	public Object getFilesLock() {
		return filesLock;
	}

	public List<JSONFile> getFiles(){
		return files;
	}
	
    /**
     * Back pops the last saved parent path, or uses "" when none is left, and requests that folder
     * as type 3 with the path's length. The list is cleared at once so stale rows are not shown
     * while the reply is pending, and lastDeleted keeps the popped path for onListItemClick.
     */
    View.OnClickListener clickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.back:	{
					disableButtons();
					String prev = "";
					if(paths.isEmpty() == false){
						prev = paths.getLast();
						paths.removeLast();
					}
					lastDeleted = prev;
					// file type 3 is a folder
					JSONFileRequest fr = new JSONFileRequest(3, prev.length(), prev);
					JsonCommand command = new JsonCommand(16, 0, fr.toJsonString());
					JingleWrapper.getInstance().sendXmpp(uri, command.toJsonString());
					files.clear();
					adapter.notifyDataSetChanged();
					lastClicked = null;
					break;
				}
			}
		}
	};
	
	/**
	 * Only folders (FT 3) react to a tap. The listing is cleared under filesLock, a parent path is
	 * pushed onto paths, and a type-3 request for prefix plus name goes out. Example: tapping "b"
	 * with prefix "a/" pushes "a/" and requests "a/b".
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) { 
		if(uri != null){
			JSONFile filejson = files.get(position);
			if(filejson.getFT() == 3){
				synchronized (getFilesLock()) {
					files.clear();
					adapter.notifyDataSetChanged();
				}
				String tempParent = filejson.getHeader().getBf();
				// When the stack's bottom entry is the empty root and the tapped entry also has an
				// empty prefix, the previously opened folder name is pushed instead: lastClicked,
				// or lastDeleted if a back press cleared it.
				if(paths.size() > 0 && paths.get(0).equals("") && tempParent.equals("")){
					if(lastClicked == null) lastClicked = lastDeleted;
					paths.add(lastClicked);
				}else{
					paths.add(tempParent);
				}
				lastClicked = filejson.getTG();
				disableButtons();
				JSONFileRequest fr = new JSONFileRequest(filejson.getFT(), filejson.getFL(), tempParent + filejson.getTG());
				JsonCommand command = new JsonCommand(16, 0, fr.toJsonString());
				JingleWrapper.getInstance().sendXmpp(uri, command.toJsonString());
			}
		}
	}

	/**
	 * Rebuilds the adapter with the current row layout while holding filesLock, so the list cannot
	 * be changed through that lock during the swap.
	 */
	public void notifyChanges(){
		synchronized (getFilesLock()) {
			adapter = new FileArrayAdapter(this, layout, files);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts only when the selection changes. Because currentSort starts at 0, the spinner's
	 * initial selection of position 0 does not trigger a sort.
	 */
	public class SortListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if(currentSort != pos){
				currentSort = pos;
				sort(currentSort);
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
		
	}

	/**
	 * Sorts files in place under filesLock: position 0 by name, 1 by date, 2 by size, matching the
	 * spinner. Any other value skips sorting but still rebuilds the adapter.
	 */
	public void sort(int sort_type){
		synchronized (getFilesLock()) {
			switch(sort_type){
			case 1:
				Collections.sort(files, new SortByDate());
				break;
			case 0:
				Collections.sort(files, new SortByName());
				break;
			case 2:
				Collections.sort(files, new SortBySize());
				break;
			}
			adapter = new FileArrayAdapter(this, layout, files);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * GONE rather than INVISIBLE, so the hidden buttons take no layout space.
	 */
	@Override
	public void disableButtons(){
		backButton.setVisibility(View.GONE);
		sortButton.setVisibility(View.GONE);
	}

	@Override
	public void enableButtons(){
		backButton.setVisibility(View.VISIBLE);
		sortButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends lastSelectedPrintFile to the tapped printer by name and dismisses the dialog, which
	 * setCancelable(false) otherwise keeps open.
	 */
	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v,
								int position, long id) {
			JsonPrinter p = printerAdapter.getItem(position);
			LogWrapper.e("Selected Printer: "+p.getPrinterName());
			dismissDialog(PRINTER_DIALOG); 
			XmppMessages.sendPrinterFile(uri, p.getPrinterName(), lastSelectedPrintFile);
		}
	};

	/**
	 * Builds the printer dialog around whatever printerAdapter holds at creation time;
	 * PrinterPoster removes the dialog first, so each printer list gets a fresh one. Unknown ids
	 * return null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) { 
		Dialog dialog; 
		switch(id) { 
	        	case PRINTER_DIALOG: { 
	        		FrameLayout printers_Layout = new FrameLayout(this);
	        		ListView lView = new ListView(this);
	        		lView.setAdapter(printerAdapter);
	        		lView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	        		lView.setFocusableInTouchMode(true);
	        		lView.setOnItemClickListener(listener);
	        		printers_Layout.addView(lView);
	                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	                dialogBuilder.setView(printers_Layout);
	                dialogBuilder.setTitle(R.string.remote_printers)
	                    .setIcon(R.drawable.icon)
	                    .setCancelable(false);
	                dialog = dialogBuilder.create();
	        	break;
	        }
	        default: 
	        	dialog = null;
	     }
	     return dialog;
	 }
	
}
