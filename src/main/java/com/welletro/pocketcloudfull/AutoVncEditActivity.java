/*
 * Lets the user create or edit a VNC connection that holds only a password, a description and an
 * operating system choice. onCreate picks the layout by device type and fills the OS spinner. It
 * then either takes a new connection from the default DAO, or looks one up by the numeric id extra
 * and copies its fields into the form with loadCloud. onSave writes the form back, counts the
 * event, saves through the default DAO and closes.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.stats.Counters;
import com.welletro.pocketcloudfull.vnc.VncConnection;
import com.welletro.pocketcloudfull.vnc.VncConnectionListAdapter;
import com.welletro.pocketcloudfull.vnc.data.VncDaoFactory;

/**
 * The activity for managing VNC connections
 * (add new connection and edit connection).
 *
 */
public class AutoVncEditActivity extends Activity {
    /**
     * Shared by onCreate, onSave and loadCloud; not assigned if onCreate fails before the lookup
     * completes.
     */
    private VncConnection connection;
    private EditText pass;
    private TextView name;
    private Button saveBtn;
    private String cloudId;
	private Spinner operatingSystem;
	
    /** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Type 1 uses the full layout; other values use the tablet layout with the dialog theme.
        if (Aux.ANDROID_DEVICE_TYPE == 1) {
			setContentView(R.layout.auto_vnc_edit);
		} else {
			setTheme(android.R.style.Theme_Dialog);
			setContentView(R.layout.tablet_auto_vnc_edit);
		}

        if (getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.edit") != null) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.edit_computer);         
        }
        pass = (EditText) findViewById(R.id.password);
        name = (TextView) findViewById(R.id.description);
        saveBtn = (Button) findViewById(R.id.save);
        saveBtn.setOnClickListener(onSave);
        
        operatingSystem = (Spinner) findViewById(R.id.auto_operatingSystem_spinner);

		// Spinner positions follow the order of Aux.operatingSystems, and the saved OS value is
		// that position.
		ArrayAdapter<String> operatingSystemAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Aux.operatingSystems);

		operatingSystemAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatingSystem.setAdapter(operatingSystemAdapter);

        // A missing id means a new connection. A non-numeric id or a failed lookup is logged and
        // closes the screen.
        cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.id");
        try {
            if (cloudId == null) {
                connection = VncDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                
            } else {
                Connection connectionItem = ConnectionManager
                        .getConnection(getApplicationContext(),
                                Integer.parseInt(cloudId));
              
                // A lookup result that is not a VNC adapter fails this cast and is handled by the
                // catch below.
                connection = ((VncConnectionListAdapter)connectionItem).getConnection();
                loadCloud();
            }
        } catch (Exception ex) {
            LogWrapper.e(getClass().getName() + ":" + ex.getMessage());
            finish();
        }
    }

    

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
        	// The username is cleared on every save, so any stored value is replaced by an empty
        	// string.
        	connection.setUsername(""); //VNC dont need username
            connection.setPassword(pass.getText().toString().trim());
            connection.setName(name.getText().toString().trim());
            // A description that is only whitespace is saved as null.
            if(connection.getName().equals("")){
            	connection.setName(null);
            }
            connection.setOs(operatingSystem.getSelectedItemPosition());
           
            try {
                // For example, an automatic connection with id 3 counts
                // vnc.connections.update.nat.
                Counters.increment("vnc.connections."
                        + (connection.getId() >= 0 ? "update" : "create")
                        + (connection.isAutomatic() ? ".nat" : ".direct"));
                
                VncDaoFactory.getDefaultDao(getApplicationContext()).save(
                        connection);
            } catch (Exception ex) {
                LogWrapper.e(getClass().getName() + ":"
                        + ex.getMessage());
                // A failed save says so and keeps the screen open.
                Toast.makeText(AutoVncEditActivity.this, R.string.cannot_save, Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only when both counting and saving succeed.
            finish();
        }
    };


    /**
     * Restores only the password, the description and the OS position; the username has no field.
     */
    private void loadCloud() {
        pass.setText(connection.getPassword());
        name.setText(connection.getName());
        operatingSystem.setSelection(connection.getOs());
    }
}
