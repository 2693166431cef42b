/*
 * Wraps a service in a Binder for clients in the same process, which reach it through
 * serviceRef.get(); that returns null once the service has been collected.
 */
package com.cytetix.bestinstrumental;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
