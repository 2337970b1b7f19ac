/*
 * Gives a client bound in the same process the service object itself; the client calls
 * serviceReference.get(), which returns null once the service has been collected.
 */
package com.obvavik.mansoursalmi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
