package com.mivorio.dev651113.app788390;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service that runs in this process: the client reaches the service directly
 * through serviceRef. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
