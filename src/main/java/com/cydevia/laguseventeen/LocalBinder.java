package com.cydevia.laguseventeen;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Binder for a service bound in this process: the client reads the service itself from serviceRef.
 * A weak reference, so a client holding the binder doesn't keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final Reference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
