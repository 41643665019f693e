/*
 * Runs on a background worker, one request at a time, and marks one entry of an audio cache file
 * as downloaded. A SET_DOWNLOADED request must carry non-empty filename, key and path extras. The
 * worker loads an AudioCacheMap from that file, records the key's path, flag and status, and saves
 * the map back. It reports SAVED, CANCELLED or ERROR through a local broadcast that carries the
 * request's extras. On Android O and later, onStartCommand puts the service in the foreground for
 * each request, and the worker drops it when that request ends; a CANCEL request signals
 * runningTask from the main thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {


    /**
     * The channel created in onCreate and the notification built in onStartCommand must use this
     * same id.
     */
    private static String notificationChannelId = "audio_cache";

    /**
     * Every request reuses this id, so a new startForeground replaces the one notification instead
     * of adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Cancel signal for the load or save now running. The worker thread sets it, and
     * onStartCommand cancels it from the main thread. It is null between tasks, and onDestroy clears
     * it, so the worker reads its own task from a local.
     */
    private volatile AudioCacheTask runningTask;

    /**
     * Assigned in onCreate; both send helpers depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set when onStartCommand calls startForeground; onHandleIntent and onDestroy call
     * stopForeground only when it is set, then clear it.
     */
    private boolean foregroundStarted;


    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }


    /**
     * Copies all of the request's extras, so receivers can tell which key and file the result
     * belongs to.
     */
    private void sendCancelledBroadcast(Intent input)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (input != null) intent.putExtras(input.getExtras());
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Same shape as the cancel broadcast, but it adds extras only when the request has some.
     */
    private void sendErrorBroadcast(Intent input)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (input != null && input.getExtras() != null) intent.putExtras(input.getExtras());
        broadcaster.sendBroadcast(intent);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older versions skip this and never go
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    notificationChannelId, this.getString(
                            R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }


    @Override
    public void onDestroy()
    {
        // Signals any load or save still in progress, then drops the foreground state before the
        // base class shuts down.
        if (runningTask != null) {
            runningTask.cancel();
            runningTask = null;
        }

        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Labeled block: each break handled skips the remaining steps and goes straight to the
            // stopForeground step at the end.
            handled:
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras is checked in turn; the first null or empty one sends
                // ERROR before any file is touched.
                if (filename == null || filename.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handled;
                }
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.KEY");
                if (key == null || key.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handled;
                }
                String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.PATH");
                if (path == null || path.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handled;
                }

                // Built fresh for each request, so no entries carry over from an earlier one.
                AudioCacheMap audioCacheMap = new AudioCacheMap();

                // Stored in the field before the load so a CANCEL on the main thread can reach it;
                // the local keeps the worker's own copy.
                AudioCacheTask task = runningTask = new CancelSignal();
                try {
                    audioCacheMap.load(this, filename, task);
                    if (task.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        runningTask = null;
                        break handled;
                    }
                    runningTask = null;
                }
                catch (FileNotFoundException ignored) {}
                catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    runningTask = null;
                    break handled;
                }

                // For example, key "a" with path "/x" ends up with path "/x", downloaded true and
                // status DOWNLOADED.
                audioCacheMap.setPath(key, path);
                audioCacheMap.setDownloaded(key, true);
                audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                if (filename != null && filename.length() > 0) {
                    // A new signal for the save phase, published the same way as the one for the
                    // load.
                    task = runningTask = new CancelSignal();
                    try {
                        audioCacheMap.save(this, filename, task);
                        if (task.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            break handled;
                        }
                        runningTask = null;

                        // Success: SAVED carries the request's extras, like the other broadcasts.
                        Intent savedIntent = new Intent();
                        savedIntent.setAction(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) savedIntent.putExtras(intent.getExtras());
                        broadcaster.sendBroadcast(savedIntent);
                        break handled;
                    }
                    catch (IOException e) {
                        // A failed save falls through to the ERROR broadcast below.
                        e.printStackTrace();
                    }
                }

                // Reached only after the save throws an IOException, because filename was already
                // checked above.
                sendErrorBroadcast(intent);
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Runs for every request, including CANCEL, unknown actions and a null intent, so the
        // notification never outlives the request.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }


    /**
     * Runs on the main thread before the intent is queued for the worker, which is why it is the
     * only place a CANCEL can reach the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(
                        this.getApplicationContext(), notificationChannelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // A CANCEL also goes foreground here and then drops it again in the block below.
                foregroundStarted = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because the worker may be busy with the
            // running request. It signals that task; requests queued behind it still run, and the
            // service stops once the queue is empty.
            if (action != null && action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.action.CANCEL")) {
                if (runningTask != null) runningTask.cancel();
                stopForeground(true);
                foregroundStarted = false;
            }
        }

        // The base class queues the intent for onHandleIntent, so a CANCEL reaches the worker too,
        // where it does no further work.
        return super.onStartCommand(intent, flags, startId);
    }
}
