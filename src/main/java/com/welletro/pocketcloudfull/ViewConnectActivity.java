/*
 * Starts a View session: it loads the stored View connection whose id matches the entry from
 * getListConnection and caches it in ConnectionManager. It then passes server, port, account,
 * password and domain as credentials and connects with the stored resolution and keyboard layout.
 * Any failure is logged and the activity closes.
 */
package com.welletro.pocketcloudfull;

import android.os.Bundle;

import com.welletro.pocketcloudfull.helper.ConnectionManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.session.AbstractSessionActivity;
import com.welletro.pocketcloudfull.view.ViewConnection;
import com.welletro.pocketcloudfull.view.data.ViewDaoFactory;

/**
 * A View session: the desktop is reached through the View server with the View account. The
 * connection is cached in ConnectionManager for the session's lifetime.
 */
public class ViewConnectActivity extends AbstractSessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The DAO looks records up by the id as text, so the numeric id is converted. A
            // missing record ends in the catch below, either here or at the first getter.
            ViewConnection connection = ViewDaoFactory.getDefaultDao(getApplicationContext())
                    .getById(String.valueOf(getListConnection().getId()));
            ConnectionManager.cacheViewConnection(connection);
            addCredential("host", connection.getViewserver());
            // A null or empty port falls back to 443. For example, "" sends "443", while "8443" is
            // passed unchanged.
            addCredential("port", connection.getViewport() == null || connection.getViewport().length() == 0 ? "443" : connection.getViewport());
            addCredential("user", connection.getViewuser());
            addCredential("password", connection.getViewpassword());
            addCredential("domain", connection.getViewdomain());
            connect("view", connection.getResolution(), connection.getKbLayout());
        } catch (Exception e) {
            LogWrapper.e(getClass().getName() + ":" + e.getMessage());
            finish();
        }
    }
}
