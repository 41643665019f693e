/*
 * Copies an HTTP response body into a file on the IntentService worker thread, while the main
 * thread may cancel the copy. onHandleIntent puts a new CancelSignal in downloadTask before any
 * network work and clears it in finally, so onStartCommand and onDestroy reach only the download
 * under way. The copy loop checks that signal before each read. A cancelled or failed download
 * deletes its partial file before its final broadcast. Every broadcast is built by reply and sent
 * by send, so a receiver tells the status from the action name and the request from the extras.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
 * IntentService that downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time,
 * refusing an answer whose content type is in UNACCEPTABLE_MIME_TYPES. It reports by local
 * broadcast DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. A CANCEL action stops the download that is running.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.action.CANCEL";

    /**
     * Cancel signal of the download now running, null between downloads.
     */
    private volatile AudioCacheTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because the worker is busy downloading.
        AudioCacheTask task = downloadTask;
        // With no download running, a CANCEL does nothing here; super still queues it, and
        // onHandleIntent then drops it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && task != null) {
            task.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        AudioCacheTask task = downloadTask;
        // The copy loop stops at its next check of the signal, before the worker writes any
        // further data.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        AudioCacheTask task = new CancelSignal();
        HttpURLConnection connection = null;

        // Set before the DOWNLOADING broadcast, so a CANCEL sent in reply to that broadcast finds
        // this signal.
        downloadTask = task;
        send(reply(request, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, another 2xx included, ends in the ERROR branch, which
            // deletes the file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long downloaded = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The signal is checked only between reads, so a read blocked on the network
                // delays the cancel until its chunk arrives.
                while (!task.isCancelled() && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // At most two progress reports a second.
                    if (SystemClock.elapsedRealtime() - lastProgressTime >= 500) {
                        lastProgressTime = SystemClock.elapsedRealtime();
                        sendProgress(request, downloaded, total);
                    }
                }
            }
            // A cancel that lands after the last read still counts, and the complete file is
            // deleted.
            if (task.isCancelled()) {
                file.delete();
                send(reply(request, "CANCELLED"));
            }
            else {
                // Sent even when a timed report just went out, so the last PROGRESS always carries
                // the final byte count.
                sendProgress(request, downloaded, total);
                send(reply(request, "DOWNLOADED"));
            }
        }
        catch (IOException e) {
            file.delete();
            send(reply(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every path, so a later CANCEL between downloads has nothing to cancel.
            downloadTask = null;
        }
    }

    private void sendProgress(Intent request, long downloaded, long total) {
        send(reply(request, "PROGRESS")
                .putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.PROGRESS_BYTES", downloaded)
                .putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.TOTAL_BYTES", total));
    }

    private Intent reply(Intent request, String status) {
        Intent intent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so each broadcast carries EXTRA_FROM_URI and
        // EXTRA_TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
