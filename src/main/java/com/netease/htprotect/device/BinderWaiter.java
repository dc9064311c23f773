package com.netease.htprotect.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * ServiceConnection helper: hands the bound service's binder over through a queue of one.
 * Each reader marks its single use through bound.
 */
final class BinderWaiter implements ServiceConnection {
    boolean bound = false;
    /**
     * Capacity one: a second onServiceConnected blocks in put until the first binder has been
     * taken.
     */
    final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);
    long timeoutMillis = 2000;

    public BinderWaiter() {}

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            // If interrupted while waiting for space, this binder is dropped.
            queue.put(binder);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
