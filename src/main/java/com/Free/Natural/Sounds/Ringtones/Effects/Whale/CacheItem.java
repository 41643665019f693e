package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * One entry of an AudioCacheMap: its file's name and path, whether the file is cached, and how its
 * download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    String filePath = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
