/*
 * Downloads the lemi_download_url resource on its own thread to a fixed file in external storage,
 * driving the given ProgressDialog's max and progress as bytes arrive. The constructor puts a
 * cancel listener on the dialog that sets a volatile flag, and the copy loop checks that flag
 * between reads. Results reach the UI only as handler messages: 2 on completion, 3 after a cancel
 * with the partial file deleted, and 1 with a "reason" string on a non-200 status or an
 * IOException.
 */
package com.zalneren.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zalneren.game.nes.kdxf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the companion app to external storage, showing the bytes on the dialog. Tells the
 * handler 2 when the file is complete, 1 with a "reason" when it fails, 3 when the user cancels.
 */
public class LemiInstallThread extends Thread {

    private final Handler handler;
    private final ProgressDialog dialog;
    /**
     * Written by the cancel listener on the UI thread and read by the download thread, so it must
     * be volatile to be seen.
     */
    private volatile boolean cancelled = false;

    public LemiInstallThread(Handler handler, ProgressDialog dialog) {
        this.handler = handler;
        this.dialog = dialog;
        // This replaces any cancel listener the dialog already had.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelled = true;
            }
        });
    }

    @Override
    public void run() {
        File apk = new File(Environment.getExternalStorageDirectory(), "LemiGameAssistance.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(dialog.getContext().getString(R.string.lemi_download_url)).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                fail("HTTP " + status);
                return;
            }
            // Progress is counted in bytes, so a body whose declared length is 2000 ends at 2000
            // of 2000.
            dialog.setMax(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                // The flag is checked only between reads, so a cancel made during a blocking read
                // takes effect after that chunk has been written.
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    dialog.setProgress(total);
                }
            }
            // The try-with-resources has already closed the file by now, so deleting it does not
            // race an open stream.
            if (cancelled) {
                apk.delete();
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessage(2);
            }
        } catch (IOException e) {
            // Covers connection, status-read and write failures alike; the reason is the
            // exception's toString.
            fail(e.toString());
        } finally {
            // Runs on every path, including the early return after a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(String reason) {
        Message message = handler.obtainMessage(1);
        Bundle data = new Bundle();
        data.putString("reason", reason);
        message.setData(data);
        message.sendToTarget();
    }
}
