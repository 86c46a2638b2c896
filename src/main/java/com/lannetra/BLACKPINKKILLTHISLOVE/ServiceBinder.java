/*
 * Wraps a service in a Binder that a bound client can cast back to reach the service object
 * directly.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands out from onBind. The client reads the service from
 * serviceRef; the reference is weak so that a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Clients must check get() for null, which it returns once the service has been collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
