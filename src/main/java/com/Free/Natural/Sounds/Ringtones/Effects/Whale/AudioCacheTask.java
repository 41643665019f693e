package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * The cancel signal of a load or save of an AudioCacheMap, which stops once it is cancelled.
 */
public interface AudioCacheTask {
    void cancel();

    boolean isCancelled();
}
