package com.velrotor.reader.model.network;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the same process: clients get the service itself.
 *
 * @param <S> the service
 */
public class LocalBinder<S> extends Binder {

    private final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }

    public S getService() {
        return service.get();
    }
}
