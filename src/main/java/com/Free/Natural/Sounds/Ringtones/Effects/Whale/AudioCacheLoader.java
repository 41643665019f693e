package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache file named by EXTRA_FILENAME into a new AudioCacheMap and
 * registers it under that name. It replies by local broadcast LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, carrying the request's extras back.
 */
public class AudioCacheLoader extends IntentService {
    private volatile AudioCacheTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        AudioCacheTask task = loadTask;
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
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        AudioCacheTask task = new CancelSignal();
        String reply;

        loadTask = task;
        try {
            cache.load(this, fileName, task);
            if (task.isCancelled()) {
                reply = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache(fileName, cache);
                reply = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        loadTask = null;

        Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries EXTRA_FILENAME and a MERGE_AND_DELETE flag back to AudioCacheService.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
