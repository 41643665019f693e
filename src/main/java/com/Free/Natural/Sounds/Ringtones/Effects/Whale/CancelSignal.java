package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * An AudioCacheTask that is only a flag: cancelled on one thread, read on another.
 */
public class CancelSignal implements AudioCacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
