/*
 * Runnable that, when run, opens a chooser of apps able to send mail, with the file at the given
 * local path attached as a file URI. It needs an Activity because it starts another activity.
 */
package com.welletro.pocketcloudfull.fileoperations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfull.R;

import java.io.File;

/**
 * Run once a file is fetched: opens an e-mail chooser with the file attached.
 */
public class EmailLauncher implements Runnable {
    private final String localPath;
    private final Activity activity;

    public EmailLauncher(String localPath, Activity activity) {
        this.localPath = localPath;
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent send = new Intent(Intent.ACTION_SEND);
        // The mail MIME type asks for apps that handle e-mail messages.
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localPath)));
        activity.startActivity(Intent.createChooser(send, activity.getResources().getText(R.string.attach_file_to_mail)));
    }
}
