package com.velnovex.DojaCatAllMusicsOffline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, so that a client in the same process can call
 * the service directly.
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
