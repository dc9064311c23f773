/*
 * Gets an identifier from a service in a system package by binding to it and issuing raw Binder
 * transactions. `getIdentity` calls `bindIdentity`, which refuses to run on the main thread and
 * checks that the target package has `FLAG_SYSTEM`. It then binds with a `BinderWaiter` as the
 * connection and waits up to its timeout for a binder on the waiter's queue. It wraps that binder
 * in `IdentityProxy`, issues two transactions and unbinds in a `finally` block. `getIdentity`
 * keeps only the string, and any failure becomes null.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Fetches an identifier and a flag from a bound service of a system package
 * over raw Binder transactions.
 */
public final class RemoteIdentityLoader {

    /**
     * Blocking fetch of remote identity; returns null if the call fails.
     * Must NOT be called on the main thread.
     */
    public static String getIdentity(Context ctx) {
        // Every failure collapses to null: a missing package, a non-system package, a failed bind,
        // a timeout or a remote exception.
        try {
            Identity id = bindIdentity(ctx);
            return id.value;
        } catch (Exception e) {
            return null;
        }
    }

    /* -------------------------------------------------------------------- */

    private static Identity bindIdentity(Context ctx) throws Exception {
        // The wait below blocks, and service connection callbacks are delivered on the main
        // thread, so waiting there would stall until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(decode(new char[]{}, ""));
        }
        // Throws `NameNotFoundException` when the package is not installed; `getIdentity` turns
        // that into null.
        int flags = ctx.getPackageManager().getPackageInfo(
                decode(new char[]{}, ""), 0).applicationInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            throw new IllegalStateException(decode(new char[]{}, ""));
        }

        BinderWaiter waiter = new BinderWaiter();
        Intent intent = new Intent(
                decode(new char[]{}, ""));
        intent.setPackage(
                decode(new char[]{}, ""));

        // Unbinds even when binding failed, so the connection is not left registered.
        if (!ctx.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
            ctx.unbindService(waiter);
            throw new IOException(decode(new char[]{}, ""));
        }

        try {
            // Marks the waiter as used once; a second use throws.
            if (waiter.bound) {
                throw new IllegalStateException();
            }
            waiter.bound = true;
            // `poll` returns null on timeout. The proxy then holds a null binder and the first
            // transaction throws, which `getIdentity` turns into null.
            IBinder b = waiter.queue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS);
            IdentityProxy proxy = new IdentityProxy(b);
            String value = proxy.readName();
            boolean flag = proxy.readFlag();
            return new Identity(value, flag);
        } finally {
            // Always unbinds, whether the transactions succeed or throw.
            ctx.unbindService(waiter);
        }
    }

    /* ---- public result holder ---- */

    public static final class Identity {
        /**
         * Package-private so `getIdentity` can read it directly.
         */
        final String value;
        private final boolean flag;

        Identity(String value, boolean flag) {
            this.value = value;
            this.flag = flag;
        }
    }

    /* ---- IdentityProxy — raw Binder IPC ---- */

    static final class IdentityProxy implements IInterface {
        private final IBinder remote;

        public IdentityProxy(IBinder b) {
            remote = b;
        }

        public final String readName() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(decode(new char[]{}, ""));
                // Transaction code 1 with no arguments beyond the interface token; `readException`
                // rethrows any exception the service wrote before the reply string.
                remote.transact(1, _data, _reply, 0);
                _reply.readException();
                return _reply.readString();
            } finally {
                // Both parcels come from the shared pool and are returned here on every path.
                _reply.recycle();
                _data.recycle();
            }
        }

        public final boolean readFlag() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(decode(new char[]{}, ""));
                // Transaction code 2 takes one int argument, here 1; a nonzero reply int means
                // true.
                _data.writeInt(1);
                remote.transact(2, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public final IBinder asBinder() {
            return remote;
        }
    }

    /**
     * Same in-place scheme as the other `decode` methods, with different constants, and public
     * here.
     */
    public static String decode(char[] _buf, String key) {
        int klen = key.length();
        for (int i = 0; i < _buf.length; i++) {
            char c = _buf[i];
            if (c > 255) {
                char k = key.charAt(i % klen);
                _buf[i] = (char) ((c ^ (k & 255)) & 65535);
                continue;
            }
            int enc = c;
            int step = enc;
            int v0 = ((enc << 7) | (step >> 1)) & 255;
            int v1 = v0 + i & 255;
            int v2 = v1 ^ i;
            int v3 = v2 & 255;
            int v4 = v3 + 166;
            int v5 = v4 & 255;
            int shiftL = (v5 << 7) & 255;
            int shiftR = (v5 >> 1) & 255;
            int x = shiftL ^ shiftR;
            int mask = x & 255;
            int v6 = mask - 90;
            int enc2 = v6 & 255;
            int c2 = enc2;
            int r0 = ((c2 << 5) | (c2 >> 3)) & 255;
            int c3 = i % klen;
            int k0 = key.charAt(c3) & 255;
            int r1 = r0 ^ k0;
            int r2 = r1 & 255;
            _buf[i] = (char) (r2 & 255);
        }
        return new String(_buf);
    }
}
