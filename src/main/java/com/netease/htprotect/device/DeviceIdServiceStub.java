/*
 * Client for a Binder service that takes a package name and answers an identifier. asInterface
 * wraps the binder in Proxy, or returns null for a null binder. getDeviceId writes the interface
 * token and then the name, sends code 1, and reads the exception status followed by a string.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a vendor service that answers the device identifier for a package;
 * Proxy reads it over raw Binder transactions.
 */
interface DeviceIdServiceStub extends IInterface {
    String getDeviceId(String packageName) throws RemoteException;

    final class Proxy implements DeviceIdServiceStub {
        private final IBinder remote;

        private Proxy(IBinder b) {
            remote = b;
        }

        public static DeviceIdServiceStub asInterface(IBinder b) {
            return b == null ? null : new Proxy(b);
        }

        @Override
        public String getDeviceId(String packageName) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                // Writes must follow the order the service reads them: the token first, then the
                // package name.
                _data.writeString(packageName);
                remote.transact(1, _data, _reply, 0);
                // Rethrows an exception the service reported in the reply before the string is
                // read.
                _reply.readException();
                return _reply.readString();
            } finally {
                // Recycled in finally, so a RemoteException still returns both parcels to the
                // pool.
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public final IBinder asBinder() {
            return remote;
        }
    }
}
