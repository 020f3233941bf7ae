/*
 * Tablet main screen that holds fragments for computers, remote files and settings under two
 * action-bar tabs. Three broadcast receivers drive it: presence refreshes the list and summary,
 * file-browser replies are parsed and handed to the SearchResults fragment, and sign-in results
 * show an error dialog. Dialogs use the managed showDialog ids 4 and 11 to 17. messageResource and
 * messageTitleResource are static, so a caller sets them before showDialog(4), and onPrepareDialog
 * copies them into the dialog each time it is shown.
 */
package com.welletro.pocketcloudfull;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.welletro.pocketcloudfull.asynctask.PostPrinters;
import com.welletro.pocketcloudfull.asynctask.PostRecievedFiles;
import com.welletro.pocketcloudfull.asynctask.RecieveIcon;
import com.welletro.pocketcloudfull.dialogs.ConnectionPrompt;
import com.welletro.pocketcloudfull.dialogs.TabletManualConnectionPrompt;
import com.welletro.pocketcloudfull.fragments.ApplicationSettingsRight;
import com.welletro.pocketcloudfull.fragments.ComputersLeft;
import com.welletro.pocketcloudfull.fragments.ComputersRight;
import com.welletro.pocketcloudfull.fragments.SearchResults;
import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.json.JsonCommand;

import java.io.File;

/**
 * The tablet's main screen: a Computers tab (list, summary and remote files) and a Settings tab
 * (sign-in, session settings and help).
 */
public class TabletConnectionActivity extends Activity {
    /** Title and message of dialog 4, set by the caller before showDialog(4). */
    public static int messageTitleResource = R.string.app_name;
    /**
     * Like the title, this defaults to the app name until a caller or a failed sign-in sets it.
     */
    public static int messageResource = R.string.app_name;

    /**
     * Made on the main thread in onCreate and handed out through getHandler, so work posted to it
     * runs on the UI thread.
     */
    private Handler handler;
    /**
     * Created together with dialog 17 and kept so that onPrepareDialog can attach a fresh printer
     * adapter each time the dialog is shown.
     */
    private ListView printerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablet_main);
        handler = new Handler();
        ActionBar bar = getActionBar();
        // Both panes are in the same layout, and the tab listener only toggles which one is
        // visible; no fragment transactions are used.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.addTab(bar.newTab().setText(R.string.computers).setTabListener(tabs));
        bar.addTab(bar.newTab().setText(R.string.settings).setTabListener(tabs));
        // All three receivers are registered here and removed in onDestroy, so they must stay
        // paired.
        registerReceiver(presenceReceiver, new IntentFilter(JingleWrapper.ACTION_PRESENCE));
        registerReceiver(filesReceiver, new IntentFilter(JingleWrapper.ACTION_FILEBROWSER));
        registerReceiver(connectionReceiver, new IntentFilter(JingleWrapper.ACTION_CONNECTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshComputers();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(presenceReceiver);
        unregisterReceiver(filesReceiver);
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    private final ActionBar.TabListener tabs = new ActionBar.TabListener() {
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Tab 0 shows the computers pane and tab 1 the settings pane; any other position would
            // hide both.
            findViewById(R.id.computers_tab).setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.settings_tab).setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    /** Rebuilds the list, keeping the selected computer, and its summary. */
    private void refreshComputers() {
        // fillPresenceData returns the position to keep selected, and the summary pane is redrawn
        // for that same position.
        int position = ((ComputersLeft) getFragmentManager().findFragmentById(R.id.computersleft)).fillPresenceData();
        ((ComputersRight) getFragmentManager().findFragmentById(R.id.computersright)).changeCurrentComputerLook(position);
    }

    private SearchResults getSearchResults() {
        return (SearchResults) getFragmentManager().findFragmentById(R.id.searchresults);
    }

    public Handler getHandler() {
        return handler;
    }

    /** Brings back the sign-in page, e.g. after signing out. */
    public Runnable getShowJingleLoginDialog() {
        return new Runnable() {
            public void run() {
                ((ApplicationSettingsRight) getFragmentManager().findFragmentById(R.id.applicationsettingsright)).changeSettingsLook(0);
            }
        };
    }

    /** Shows or hides the remote-files panel beside the summary. */
    public void showFileSearch(boolean show) {
        findViewById(R.id.search_panel).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshComputers();
        }
    };

    /** A failed sign-in (stop code other than 0 and -9) shows its message in dialog 4. */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing stop code reads as 0.
            int stopCode = intent.getIntExtra(Aux.JINGLE_STOP_CODE, 0);
            // Signing in and signing out both end normally; every other stop code is treated as an
            // error carrying its own title and message resources.
            if (stopCode != JingleWrapper.STOP_LOGGED_IN && stopCode != JingleWrapper.STOP_LOGGED_OUT) {
                messageResource = intent.getIntExtra(Aux.JINGLE_MESSAGE, 0);
                messageTitleResource = intent.getIntExtra(Aux.JINGLE_MESSAGE_TITLE, 0);
                // showDialog reuses the dialog after its first use, so only onPrepareDialog puts
                // the new text on screen.
                showDialog(4);
            }
        }
    };

    private final BroadcastReceiver filesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("FILE_BROWSER_RETUNED_FILES");
            String fromUri = intent.getStringExtra(Aux.JINGE_REMOTE_MACHINE_URI);
            // Broadcasts without a reply payload or a source machine are ignored.
            if (message == null || fromUri == null) {
                return;
            }
            JsonCommand command = new JsonCommand(message);
            // The command id selects the handler: 16 is a folder listing, 25 search results, 17 an
            // icon and 44 a printer list. Unknown ids are dropped.
            switch (command.getCmdId()) {
                case 16:
                    new PostRecievedFiles(command.getData(), getSearchResults(), fromUri, PostRecievedFiles.FOR_FILE_BROWSER).execute();
                    break;
                case 25:
                    new PostRecievedFiles(command.getData(), getSearchResults(), fromUri, PostRecievedFiles.FOR_SEARCH).execute();
                    break;
                case 17:
                    new RecieveIcon(command.getData(), getSearchResults()).execute();
                    break;
                case 44:
                    new PostPrinters(getSearchResults(), command.getData()).execute();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a yes/no dialog where only OK runs onYes; Cancel just closes it.
     */
    private Dialog confirm(int message, final Runnable onYes) {
        return new AlertDialog.Builder(this).setMessage(message).setIcon(R.drawable.icon)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.run();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 4:
                // The title and message given here are replaced by onPrepareDialog before every
                // showing.
                return new AlertDialog.Builder(this).setTitle(messageTitleResource).setMessage(messageResource)
                        .setIcon(R.drawable.icon).setPositiveButton(R.string.ok, null).create();
            case 11:
                // Indeterminate because the sign-in gives no progress amount.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getResources().getText(R.string.signing_in));
                progress.setIndeterminate(true);
                return progress;
            case 13:
                return new ConnectionPrompt(this);
            case 14:
                return new TabletManualConnectionPrompt(this);
            case 15:
                return confirm(R.string.erase_connections_confirm, new Runnable() {
                    public void run() {
                        ConnectionManager.deleteAllConnections(getApplicationContext());
                        refreshComputers();
                    }
                });
            case 16:
                return confirm(R.string.delete_certificates_confirm, new Runnable() {
                    public void run() {
                        // listFiles returns null if the folder cannot be listed, so an empty array
                        // is used instead; each delete's result is ignored.
                        File[] certificates = getDir("certs", MODE_PRIVATE).listFiles();
                        for (File certificate : certificates == null ? new File[0] : certificates) {
                            certificate.delete();
                        }
                    }
                });
            case 17:
                printerList = new ListView(this);
                // The click listener is fixed when the dialog is first created; the adapter is
                // replaced on every showing.
                printerList.setOnItemClickListener(getSearchResults().printerListener);
                return new AlertDialog.Builder(this).setView(printerList).setTitle(R.string.remote_printers)
                        .setIcon(R.drawable.icon).setCancelable(false).create();
            default:
                return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog and refreshes the contents that change
        // between showings.
        if (id == 4) {
            dialog.setTitle(messageTitleResource);
            ((AlertDialog) dialog).setMessage(getResources().getText(messageResource));
        } else if (id == 17) {
            printerList.setAdapter(getSearchResults().getPrinterAdapter());
        }
    }
}
