/*
 * Puts the service in the foreground on Android O and later in onStartCommand, on the main thread,
 * before handing the intent on to IntentService's queue. onHandleIntent then runs on the worker
 * thread, one intent at a time. The worker and onDestroy share saveTask, which is set only while a
 * save runs, so destroying the service cancels the save in progress.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap)
 * to that file, and replies by local broadcast SAVED, CANCELLED or ERROR with the file name. It is
 * started as a foreground service and shows AudioCacheUpdater's saving notification.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile AudioCacheTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is made by AudioCacheService, which starts this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // A service started with startForegroundService must call startForeground soon after
            // it starts, so this happens here, before the intent is queued, not on the worker
            // thread.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        AudioCacheTask task = saveTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered under the name or save throws.
        String reply = "ERROR";

        if (cache != null) {
            AudioCacheTask task = new CancelSignal();
            saveTask = task;
            try {
                cache.save(this, fileName, task);
                // save returns normally after a cancel, so only the task can tell CANCELLED from
                // SAVED.
                reply = (task.isCancelled() ? "CANCELLED" : "SAVED");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            saveTask = null;
        }

        Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, not the request's other extras.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the saving notification.
        stopForeground(true);
    }
}
