/*
 * Form for adding or editing a manual RDP connection, backed by the native wyse library for
 * keyboard layouts. onCreate builds the spinners, then either creates a new connection from the
 * RDP DAO with default choices or loads the stored one at the given list position. The save
 * handler copies every field back into that same object and saves it through the DAO. The keyboard
 * spinner holds a position in languages, while the connection stores a layout code, and the native
 * methods convert between the two.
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
import android.widget.ToggleButton;

import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.keyboard.KeyboardLayout;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.stats.Counters;

/**
 * Adds (no id extra) or edits (cloud.id, the list position) a manual RDP connection.
 */
public class RdpEditActivity extends Activity {
    private RdpConnection connection;
    private EditText name, address, port, user, pass, domain, tsgw;
    private Spinner resolution, keyboard;
    private ToggleButton console, nla;
    /**
     * Filled from the native library in spinner order, so a spinner position indexes this array
     * directly.
     */
    KeyboardLayout[] languages;

    static {
        // Loaded when the class is first used, before any of the native language methods below can
        // be called.
        System.loadLibrary("wyse");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Non-phone devices get the dialog theme, set before the layout is inflated so that it
        // takes effect.
        if (Aux.ANDROID_DEVICE_TYPE != 1) {
            setTheme(android.R.style.Theme_Dialog);
        }
        setContentView(R.layout.rdp_edit);
        // Only the presence of the edit extra is checked, not its value.
        if (getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.edit") != null) {
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
        }
        name = (EditText) findViewById(R.id.description);
        address = (EditText) findViewById(R.id.address);
        port = (EditText) findViewById(R.id.port);
        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.password);
        domain = (EditText) findViewById(R.id.domain);
        tsgw = (EditText) findViewById(R.id.tsgw_address);
        console = (ToggleButton) findViewById(R.id.console_toggle);
        nla = (ToggleButton) findViewById(R.id.nla_mode_toggle);
        resolution = (Spinner) findViewById(R.id.res_spinner);
        keyboard = (Spinner) findViewById(R.id.kb_spinner);
        ((Button) findViewById(R.id.save)).setOnClickListener(onSave);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.resolutions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolution.setAdapter(adapter);
        // The native count fixes the array size; each entry pairs a layout code with its display
        // name.
        languages = new KeyboardLayout[getLanguageCount()];
        for (int i = 0; i < languages.length; i++) {
            languages[i] = new KeyboardLayout(getLanguageCode(i), getLanguageName(i));
        }
        ArrayAdapter<KeyboardLayout> kbAdapter = new ArrayAdapter<KeyboardLayout>(this, android.R.layout.simple_spinner_item, languages);
        kbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyboard.setAdapter(kbAdapter);

        String cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.id");
        try {
            if (cloudId == null) {
                connection = RdpDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Picks a default resolution entry from screen density: for example 1.5 chooses 5,
                // 0.75 chooses 3, and exactly 1.0 chooses 4. These are positions in the
                // resolutions array.
                resolution.setSelection(dm.density > 1 ? 5 : (dm.density < 1 ? 3 : 4));
                keyboard.setSelection(getLanguageIndex(connection.getKbLayout()));
            } else {
                // The id is a list position, not a database id. The cast expects the row to be an
                // RDP list entry. Any exception here, including a non-numeric id, is logged and
                // the screen closes.
                connection = ((RdpConnectionListAdapter) ConnectionManager.getConnection(getApplicationContext(),
                        Integer.parseInt(cloudId))).getConnection();
                loadCloud();
            }
        } catch (Exception ex) {
            LogWrapper.e(getClass().getName() + ":" + ex.getMessage());
            finish();
        }
    }

    private void loadCloud() {
        name.setText(connection.getName());
        address.setText(connection.getAddress());
        port.setText(connection.getPort());
        user.setText(connection.getUser());
        pass.setText(connection.getPassword());
        domain.setText(connection.getDomain());
        tsgw.setText(connection.getTsgw_address());
        console.setChecked(connection.getConsole() == 1);
        nla.setChecked(connection.getNla() == 1);
        // The stored resolution is the spinner position itself, the same value onSave writes back.
        resolution.setSelection(connection.getResolution());
        keyboard.setSelection(getLanguageIndex(connection.getKbLayout()));
    }

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
            // An address is the only required field; an empty one keeps the form open with a
            // message.
            if (address.getText().toString().trim().length() == 0) {
                Toast.makeText(RdpEditActivity.this, R.string.address_required, Toast.LENGTH_LONG).show();
                return;
            }
            String label = name.getText().toString().trim();
            // An empty name or user is stored as null, while an empty password, domain or gateway
            // is stored as an empty string.
            connection.setName(label.length() == 0 ? null : label);
            connection.setAddress(address.getText().toString().trim());
            connection.setPort(port.getText().toString().trim());
            String account = user.getText().toString().trim();
            connection.setUser(account.length() == 0 ? null : account);
            connection.setPassword(pass.getText().toString().trim());
            connection.setDomain(domain.getText().toString().trim());
            connection.setTsgw_address(tsgw.getText().toString().trim());
            connection.setConsole(console.isChecked() ? 1 : 0);
            connection.setNla(nla.isChecked() ? 1 : 0);
            connection.setResolution(resolution.getSelectedItemPosition());
            // Saves the layout code, not the spinner position; loadCloud maps it back with
            // getLanguageIndex.
            connection.setKbLayout(languages[keyboard.getSelectedItemPosition()].getCode());
            try {
                // An id of 0 or more is counted as an update, a negative one as a create; the
                // counter is bumped before the save is tried.
                Counters.increment("rdp.connections." + (connection.getId() >= 0 ? "update" : "create") + ".direct");
                RdpDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
            } catch (Exception ex) {
                LogWrapper.e("saving rdp connection failed:" + ex.getMessage());
                Toast.makeText(RdpEditActivity.this, R.string.cannot_save, Toast.LENGTH_LONG).show();
                // On failure the screen stays open with the entered values still in place.
                return;
            }
            finish();
        }
    };

    /**
     * Implemented in the wyse library loaded above; calling one before that library loads throws
     * UnsatisfiedLinkError.
     */
    public native int getLanguageCount();
    public native int getLanguageCode(int index);
    public native int getLanguageIndex(int code);
    public native String getLanguageName(int index);
}
