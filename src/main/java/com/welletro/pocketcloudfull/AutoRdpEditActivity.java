/*
 * Lets the user create or edit an RDP connection. onCreate picks a tablet or non-tablet layout and
 * fills the resolution and keyboard spinners. It then either takes a fresh connection from the
 * default DAO, or fetches an existing one by the numeric id extra and copies its values into the
 * form through loadCloud. The connection field is the shared state: onSave writes the form back
 * into it, counts the event, saves it and closes. Keyboard names and codes come from native
 * methods.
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
 * The activity for managing remote display protocol connections
 * (add new connection and edit connection).
 *
 */
public class AutoRdpEditActivity extends Activity {
    /**
     * The record being edited, read later by loadCloud and onSave; it stays null when onCreate
     * fails before assigning it.
     */
    private RdpConnection connection;
    private EditText user;
    private EditText pass;
    private EditText domain;
    private Spinner resolution;
    private TextView name;
    private Button saveBtn;
    private Spinner keyboard;
    private String cloudId;
    private ToggleButton nla;
  

    /**
     * Layouts in native index order, so spinner position i is languages[i]; this is how onSave
     * turns a selection back into a layout code.
     */
    KeyboardLayout[] languages;

    static {
        // The native methods at the end of the class resolve only after this library is loaded,
        // which happens once when the class is first used.
        System.loadLibrary("wyse");
    }

    /** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Type 1 gets the full layout; any other value gets the tablet layout with the dialog
        // theme.
        if (Aux.ANDROID_DEVICE_TYPE == 1) {
            setContentView(R.layout.auto_rdp_edit_full);
        } else {
            setTheme(android.R.style.Theme_Dialog);
            setContentView(R.layout.tablet_auto_rdp_edit_full);
        }
        nla = (ToggleButton) findViewById(R.id.nla_mode_toggle_auto);
        
        // Only the presence of the edit extra matters; its value is never read.
        if (getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.edit") != null) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.edit_computer);
        }
        user = (EditText) findViewById(R.id.user_auto);
        pass = (EditText) findViewById(R.id.password_auto);
        domain = (EditText) findViewById(R.id.domain_auto);
        resolution = (Spinner) findViewById(R.id.res_spinner_auto);
        name = (TextView) findViewById(R.id.description_auto);
        saveBtn = (Button) findViewById(R.id.save_auto);
        saveBtn.setOnClickListener(onSave);
        keyboard = (Spinner) findViewById(R.id.kb_spinner_auto);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.resolutions,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolution.setAdapter(adapter);
        
        //Keyboard layouts spinner:
        int totalLanguageCount = getLanguageCount();
        languages = new KeyboardLayout[totalLanguageCount];
        for(int i=0; i<totalLanguageCount; i++) {
            String name = getLanguageName(i);
            int code = getLanguageCode(i);
            KeyboardLayout layout = new KeyboardLayout(code, name);
            languages[i] = layout;
        }
        ArrayAdapter<KeyboardLayout> kbAdapter = new ArrayAdapter<KeyboardLayout>(this, android.R.layout.simple_spinner_item, languages);
        kbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyboard.setAdapter(kbAdapter);
      

        // A missing id means a new connection. Otherwise the id must parse as an int. A parse or
        // lookup failure is logged and closes the screen, as there is nothing to edit.
        cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfull.cloud.id");
        try {
            if (cloudId == null) {
                connection = RdpDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
                
                // Pick the default resolution from the screen density
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Example: density 1.5 selects position 5, 0.75 selects 3, and exactly 1.0 selects
                // 4 in the resolutions array.
                if (dm.density > 1) {
                    resolution.setSelection(5);
                } else if (dm.density < 1) {
                    resolution.setSelection(3);
                } else {
                    resolution.setSelection(4);
                }

            } else {
                Connection connectionItem = ConnectionManager
                        .getConnection(getApplicationContext(),
                                Integer.parseInt(cloudId));
              
                // The lookup returns a plain Connection; an item that is not an RDP adapter fails
                // this cast and takes the same log-and-finish path.
                connection = ((RdpConnectionListAdapter)connectionItem).getConnection();
                loadCloud();
            }
        } catch (Exception ex) {
            LogWrapper.e(getClass().getName() + ":" + ex.getMessage());
            finish();
        }
    }
    
    

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
            connection.setUser(user.getText().toString().trim());
            connection.setPassword(pass.getText().toString().trim());
            // Stored as the spinner position, so loadCloud can restore it directly with
            // setSelection.
            connection.setResolution(resolution.getSelectedItemPosition());
            connection.setName(name.getText().toString().trim());
            // A description that is blank after trimming is stored as null rather than as an empty
            // string.
            if(connection.getName().equals("")){
                connection.setName(null);
            }
            // Stores the native layout code, not the position; loadCloud maps it back with
            // getLanguageIndex.
            connection.setKbLayout(languages[keyboard.getSelectedItemPosition()].getCode());
            connection.setNla(nla.isChecked() ? 1 : 0);
            connection.setDomain(domain.getText().toString().trim());
           
            try {
                // For example, an automatic connection with id 7 counts
                // rdp.connections.update.nat, and a non-automatic one with id -1 counts
                // rdp.connections.create.direct.
                Counters.increment("rdp.connections."
                        + (connection.getId() >= 0 ? "update" : "create")
                        + (connection.isAutomatic() ? ".nat" : ".direct"));
                // Saved through the memory DAO; finish below runs only if both the counter and
                // this save succeed.
                RdpDaoFactory.getMemoryDao(getApplicationContext()).save(connection);
            } catch (Exception ex) {
                LogWrapper.e("saving automatic rdp connection failed:" + ex.getMessage());
                // A failed save says so and keeps the screen open.
                Toast.makeText(AutoRdpEditActivity.this, R.string.cannot_save, Toast.LENGTH_LONG).show();
                return;
            }
            finish();
        }
    };

    private void loadCloud() {
        user.setText(connection.getUser());
        pass.setText(connection.getPassword());
        resolution.setSelection(connection.getResolution());
        name.setText(connection.getName());
        keyboard.setSelection(getLanguageIndex(connection.getKbLayout()));
        domain.setText(connection.getDomain());
        // Any stored value other than 1 shows the toggle off; onSave writes back only 1 or 0.
        nla.setChecked(connection.getNla() == 1);
        
    }

    public native int getLanguageCount();
    public native int getLanguageCode(int index);
    public native int getLanguageIndex(int code);
    public native String getLanguageName(int index);
}
