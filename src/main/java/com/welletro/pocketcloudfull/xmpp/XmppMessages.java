/*
 * Builds printer commands as JSON strings and passes each one to the JingleWrapper singleton's
 * sendXmpp for the given uri; no reply is read here.
 */
package com.welletro.pocketcloudfull.xmpp;

import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.json.JsonCommand;

import org.json.JSONObject;

/**
 * Printer commands to the companion program at uri.
 */
public class XmppMessages {

    /**
     * The command carries an empty data string, so only its id tells the receiver what to do.
     */
    public static void sendShowAllPrinters(String uri) {
        JingleWrapper.getInstance().sendXmpp(uri, new JsonCommand(44, 0, "").toJsonString());
    }

    public static void sendPrinterFile(String uri, String printerName, String path) {
        try {
            // The printer name and file path go under keys PN and FP. Any exception from building
            // or sending is only logged, so callers get no sign that the request failed.
            String data = new JSONObject().put("PN", printerName).put("FP", path).toString();
            JingleWrapper.getInstance().sendXmpp(uri, new JsonCommand(45, 0, data).toJsonString());
        } catch (Exception e) {
            LogWrapper.e("Print request failed: " + e.getMessage());
        }
    }
}
