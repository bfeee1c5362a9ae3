/*
 * Downloads one URL to one local path on a worker thread and reports each stage by local
 * broadcast. Every broadcast copies the request's extras, so receivers can tell which request it
 * belongs to. A file already at the path ends the request as DOWNLOADED unless OVERWRITE is set.
 * Otherwise a non-2xx status, a rejected content type or a short read becomes an IOException,
 * which deletes the file and sends ERROR.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING when it starts, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES) while it reads, then DOWNLOADED, or ERROR with ERROR_MESSAGE.
 * Each broadcast carries the request's extras, FROM_URI and TO_PATH among them.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.velnovex.DojaCatAllMusicsOffline.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private void broadcast(Intent request, String name, Intent broadcast) {
        broadcast.setAction(PREFIX + "FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // DOWNLOADING is sent first even when the existing file is then kept, so a skipped request
        // still sends DOWNLOADING and then DOWNLOADED.
        broadcast(intent, "DOWNLOADING", new Intent());
        // A file already there is kept, unless OVERWRITE.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", new Intent());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while 304
            // gives 3 and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            // A header of audio/MPEG; charset=x becomes audio/mpeg, so entries in the unacceptable
            // list match only when written in lower case without parameters.
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLength() gives -1 when the length is unknown. That -1 is sent as
            // TOTAL_BYTES and skips the length check below.
            long total = connection.getContentLength();
            long loaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                // One PROGRESS broadcast goes out per read, each covering at most 64 KiB.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    loaded += n;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", loaded);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS", progress);
                }
            }
            // With a declared length of 1000 bytes and 800 read, this throws and the catch deletes
            // the file.
            if (total >= 0 && loaded != total) {
                throw new IOException("Got " + loaded + " of " + total + " bytes: " + uri);
            }
            broadcast(intent, "DOWNLOADED", new Intent());
        } catch (IOException e) {
            // No partial file is left behind.
            file.delete();
            Intent error = new Intent();
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
