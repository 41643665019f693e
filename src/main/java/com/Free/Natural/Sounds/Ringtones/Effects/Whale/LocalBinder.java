package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: it gives a client in the same process the service
 * itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
