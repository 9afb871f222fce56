package com.ixlevan.usaclassicrock;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service: the client reads serviceRef.get() to reach the service.
 * The reference is weak, so it can be empty once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
