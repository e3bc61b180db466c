package com.lanravex.wallet.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that does not keep its owner alive; messages arriving after the owner is
 * gone are dropped.
 */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakHandler(T ref) {
        super(Looper.getMainLooper());
        reference = new WeakReference<>(ref);
    }

    @Override
    public void handleMessage(Message msg) {
        T ref = reference.get();
        if (ref != null) {
            weakHandleMessage(ref, msg);
        }
    }

    protected abstract void weakHandleMessage(T ref, Message msg);
}
