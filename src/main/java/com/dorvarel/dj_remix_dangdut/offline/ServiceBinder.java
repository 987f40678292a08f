/*
 * Generic Binder holding a service of type T weakly. Clients call serviceReference.get() and must
 * handle null once the service has been collected.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; bound clients take the service from
 * serviceReference. The reference is weak, so a binder held by a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
