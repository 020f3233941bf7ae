package com.welletro.pocketcloudfull.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.jingle.JingleWrapper;
import com.welletro.pocketcloudfull.json.JSONFile;
import com.welletro.pocketcloudfull.json.JsonCommand;
import com.welletro.pocketcloudfull.json.JsonSearchResults;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The file-browser work shared by the tablet and phone screens, run off the UI thread.
 */
public class HelperUtils {

    /** Parses a listing from uri and adds its files to the shown list. */
    public static void postFiles(List<JSONFile> files, String data, Object filesLock, String uri) {
        JsonSearchResults results = new JsonSearchResults(data, uri);
        synchronized (filesLock) {
            files.addAll(results.getFiles());
        }
    }

    /** Asks uri (command 17) for each icon id the list shows and Aux.ICON_TABLE lacks. */
    public static void requestIcons(List<JSONFile> files, Object iconsLock, String uri, Object filesLock) {
        Set<String> wanted = new LinkedHashSet<String>();
        synchronized (filesLock) {
            for (JSONFile file : files) {
                wanted.add(String.valueOf(file.getII()));
            }
        }
        synchronized (iconsLock) {
            wanted.removeAll(Aux.ICON_TABLE.keySet());
        }
        for (String iconId : wanted) {
            JingleWrapper.getInstance().sendXmpp(uri, new JsonCommand(17, 0, iconId).toJsonString());
        }
    }

    /** Stores the icon of a command 17 reply, {"II": id, "IC": base64 PNG}, in Aux.ICON_TABLE. */
    public static void addIcon(String data, Object iconsLock) {
        try {
            JSONObject icon = new JSONObject(data);
            byte[] png = Base64.decode(icon.getString("IC"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bitmap != null) {
                synchronized (iconsLock) {
                    Aux.ICON_TABLE.put(icon.getString("II"), bitmap);
                }
            }
        } catch (Exception e) {
            LogWrapper.e("Error during icon parse: " + e.getMessage());
        }
    }
}
