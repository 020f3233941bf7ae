/*
 * Plays a remote video after copying it into the app's cache. The remote path maps to a local
 * cache path, and FileSystem is asked to fetch the data to it. A Runnable then hides the status
 * view and starts playback from the local copy.
 */
package com.welletro.pocketcloudfull;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.welletro.pocketcloudfull.fileoperations.FileSystem;

/**
 * Fetches the remote video VIDEO_BOOST_FILE_PATH over the virtual channel into the cache, then
 * plays it.
 */
public class VideoActivity extends Activity {
    private VideoView videoView;
    private String localPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        videoView = (VideoView) findViewById(R.id.video_view);
        String remotePath = getIntent().getStringExtra("VIDEO_BOOST_FILE_PATH");
        FileSystem fileSystem = FileSystem.getInstance();
        // The local file lives under the cache directory, so the system may delete it when storage
        // runs low.
        localPath = fileSystem.localPathConverter(getCacheDir().getAbsolutePath(), remotePath);
        // The Handler is created on the UI thread, so play can touch the views when it is posted
        // through this handler.
        fileSystem.requestFileData(localPath, remotePath, 204800, new Handler(), play);
    }

    /**
     * Sets the path only when called, after the fetch has been requested, so it plays whatever
     * data is at localPath at that moment.
     */
    private final Runnable play = new Runnable() {
        public void run() {
            findViewById(R.id.video_status).setVisibility(View.GONE);
            videoView.setVideoPath(localPath);
            videoView.start();
        }
    };
}
