package com.sellevex.omnipost;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import java.io.File;
import java.util.TimerTask;

/**
 * Counts the files waiting for sync (the .xml and .jpg files that SyncActivity uploads) and shows
 * the count in Header through the main-looper handler.
 */
public class MyTimerTask extends TimerTask {

    public Context CTX;
    public Handler handler;
    public TextView Header;

    @Override
    public void run() {
        int pending = 0;
        File[] files = CTX.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (file.getPath().endsWith(".xml") || file.getPath().endsWith(".jpg"))) {
                    pending++;
                }
            }
        }
        final String text = "Files pending sync: " + pending;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Header.setText(text);
            }
        });
    }
}
