/*
 * Form for adding or editing a manual VNC connection. onCreate either takes a fresh record from
 * the VNC DAO or unwraps the connection held by the list entry at the position in the cloud.id
 * extra, then fills the fields. The save listener writes the trimmed fields into that object and
 * saves it through the DAO before closing.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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
 * Adds (no id extra) or edits (cloud.id, the list position) a manual VNC connection.
 */
public class VncEditActivity extends Activity {
    /**
     * Created or unwrapped in onCreate; onSave fills and saves this object.
     */
    private VncConnection connection;
    private EditText name, host, port, pass;
    private Spinner operatingSystem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Any device type other than 1 gets the dialog theme, set before the layout is inflated.
        if (Aux.ANDROID_DEVICE_TYPE != 1) {
            setTheme(android.R.style.Theme_Dialog);
        }
        setContentView(R.layout.vnc_edit);
        if (getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.edit") != null) {
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
        }
        name = (EditText) findViewById(R.id.description);
        host = (EditText) findViewById(R.id.address);
        port = (EditText) findViewById(R.id.port);
        pass = (EditText) findViewById(R.id.password);
        operatingSystem = (Spinner) findViewById(R.id.operatingSystem_spinner);
        // The OS spinner lists Aux.operatingSystems, and the stored OS value is a position in that
        // list.
        ArrayAdapter<String> osAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Aux.operatingSystems);
        osAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatingSystem.setAdapter(osAdapter);
        findViewById(R.id.save).setOnClickListener(onSave);

        // A list position as text; when it is absent, this is a new connection.
        String cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.id");
        try {
            if (cloudId == null) {
                connection = VncDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
            } else {
                // The list entry at that position must be a VncConnectionListAdapter; any other
                // type throws ClassCastException, and the catch closes the form.
                connection = ((VncConnectionListAdapter) ConnectionManager.getConnection(getApplicationContext(),
                        Integer.parseInt(cloudId))).getConnection();
                name.setText(connection.getName());
                host.setText(connection.getHost());
                port.setText(connection.getPort());
                pass.setText(connection.getPassword());
                // The stored OS value is used directly as a spinner position.
                operatingSystem.setSelection(connection.getOs());
            }
        } catch (Exception ex) {
            LogWrapper.e(getClass().getName() + ":" + ex.getMessage());
            finish();
        }
    }

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
            // The host is the only required field; a blank host shows a toast and keeps the form
            // open.
            if (host.getText().toString().trim().length() == 0) {
                Toast.makeText(VncEditActivity.this, R.string.address_required, Toast.LENGTH_LONG).show();
                return;
            }
            String label = name.getText().toString().trim();
            // A blank label is stored as null.
            connection.setName(label.length() == 0 ? null : label);
            connection.setHost(host.getText().toString().trim());
            connection.setPort(port.getText().toString().trim());
            // The form has no username field, so the username is always cleared to an empty
            // string.
            connection.setUsername("");
            connection.setPassword(pass.getText().toString().trim());
            connection.setOs(operatingSystem.getSelectedItemPosition());
            try {
                // For example, a record with a negative id counts vnc.connections.create.direct.
                // The counter rises before the save, so a failed save is still counted.
                Counters.increment("vnc.connections." + (connection.getId() >= 0 ? "update" : "create") + ".direct");
                VncDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
            } catch (Exception ex) {
                LogWrapper.e("saving vnc connection failed:" + ex.getMessage());
                Toast.makeText(VncEditActivity.this, R.string.cannot_save, Toast.LENGTH_LONG).show();
                return;
            }
            finish();
        }
    };
}
