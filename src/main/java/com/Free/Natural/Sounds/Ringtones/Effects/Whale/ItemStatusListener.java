package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * Marks what reports the status changes of cache items; each change reaches an
 * ItemStatusCallback.
 */
public interface ItemStatusListener {
    interface ItemStatusCallback {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
