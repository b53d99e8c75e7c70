package com.EltaLio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it leads back to the service itself without
 * keeping it alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is collected, so check it before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
