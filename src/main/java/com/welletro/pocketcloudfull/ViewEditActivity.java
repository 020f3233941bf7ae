/*
 * Form for adding or editing a View connection. onCreate builds the form, then either takes a
 * fresh record from the DAO or loads the record behind the list position in the cloud.id extra and
 * fills the fields from it. The save listener copies the trimmed fields into that same record and
 * saves it through the DAO before closing. Server, port, account and password are mirrored into
 * both the View fields and the generic fields.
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
import android.widget.ToggleButton;

import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.stats.Counters;
import com.welletro.pocketcloudfull.view.ViewConnection;
import com.welletro.pocketcloudfull.view.data.ViewDao;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;

/**
 * Adds (no id extra) or edits (cloud.id, the list position) a View connection. The View server
 * and account are also the connection's address and account.
 */
public class ViewEditActivity extends Activity {
    /**
     * Created or loaded in onCreate; onSave fills and saves this same object.
     */
    private ViewConnection connection;
    private EditText name, server, port, user, pass, domain, desktop;
    private Spinner resolution;
    private ToggleButton ssl;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title-bar removal has to be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Any device type other than 1 shows the form as a dialog; the theme is set before the
        // layout is inflated.
        if (Aux.ANDROID_DEVICE_TYPE != 1) {
            setTheme(android.R.style.Theme_Dialog);
        }
        setContentView(R.layout.view_edit);
        // Only the presence of the edit extra matters; its value is not read.
        if (getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.edit") != null) {
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
        }
        name = (EditText) findViewById(R.id.description);
        server = (EditText) findViewById(R.id.address);
        port = (EditText) findViewById(R.id.port);
        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.password);
        domain = (EditText) findViewById(R.id.domain);
        desktop = (EditText) findViewById(R.id.desktop);
        ssl = (ToggleButton) findViewById(R.id.ssl_toggle);
        resolution = (Spinner) findViewById(R.id.res_spinner);
        // Spinner positions index the resolutions array, and the chosen position is what gets
        // stored as the resolution.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.resolutions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolution.setAdapter(adapter);
        findViewById(R.id.save).setOnClickListener(onSave);

        // The extra holds a list position as text, not a record id; it is parsed and mapped
        // through ConnectionManager to the stored connection's id.
        String cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.id");
        try {
            ViewDao dao = ViewDaoFactory.getDefaultDao(getApplicationContext());
            // With no position this is a new connection: a fresh DAO object whose fields start
            // empty.
            if (cloudId == null) {
                connection = dao.newImpl();
            } else {
                connection = dao.getById(String.valueOf(ConnectionManager.getConnection(getApplicationContext(),
                        Integer.parseInt(cloudId)).getId()));
                name.setText(connection.getName());
                server.setText(connection.getViewserver());
                port.setText(connection.getViewport());
                user.setText(connection.getViewuser());
                pass.setText(connection.getViewpassword());
                domain.setText(connection.getViewdomain());
                desktop.setText(connection.getViewdesktop());
                // SSL is stored as an int; 1 shows as on and any other value as off.
                ssl.setChecked(connection.getSsl() == 1);
                // The stored resolution is used directly as a spinner position, so it has to lie
                // within the resolutions array.
                resolution.setSelection(connection.getResolution());
            }
        } catch (Exception ex) {
            // A non-numeric extra or a failed lookup is logged and the form closes without saving.
            LogWrapper.e(getClass().getName() + ":" + ex.getMessage());
            finish();
        }
    }

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
            // The server is the only required field; a blank value shows a toast and leaves the
            // form open.
            String host = server.getText().toString().trim();
            if (host.length() == 0) {
                Toast.makeText(ViewEditActivity.this, R.string.address_required, Toast.LENGTH_LONG).show();
                return;
            }
            String label = name.getText().toString().trim();
            // A blank label is stored as null rather than an empty string.
            connection.setName(label.length() == 0 ? null : label);
            // Server, port, user and password are each written twice, to the generic fields and to
            // the View fields, so both sets hold the same values.
            connection.setAddress(host);
            connection.setViewserver(host);
            connection.setPort(port.getText().toString().trim());
            connection.setViewport(port.getText().toString().trim());
            String account = user.getText().toString().trim();
            // A blank account becomes null in both fields, while password, domain and desktop keep
            // empty strings.
            connection.setUser(account.length() == 0 ? null : account);
            connection.setViewuser(account.length() == 0 ? null : account);
            connection.setPassword(pass.getText().toString().trim());
            connection.setViewpassword(pass.getText().toString().trim());
            connection.setViewdomain(domain.getText().toString().trim());
            connection.setViewdesktop(desktop.getText().toString().trim());
            connection.setSsl(ssl.isChecked() ? 1 : 0);
            connection.setResolution(resolution.getSelectedItemPosition());
            try {
                // The counter name picks update for an id of zero or more and create otherwise.
                // For example, id -1 counts view.connections.create.direct. The counter rises
                // before the save, so a failed save is still counted.
                Counters.increment("view.connections." + (connection.getId() >= 0 ? "update" : "create") + ".direct");
                ViewDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
            } catch (Exception ex) {
                LogWrapper.e("saving view connection failed:" + ex.getMessage());
                Toast.makeText(ViewEditActivity.this, R.string.cannot_save, Toast.LENGTH_LONG).show();
                return;
            }
            finish();
        }
    };
}
