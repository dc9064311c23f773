/*
 * Client for an identifier service with one call. readId sends code 1 carrying the interface
 * token, then reads the exception status and a string. Stub is not final and has a package-private
 * constructor, so IdServiceProxy.Stub reuses readId for a second service with the same
 * transaction.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a vendor service that answers an identifier;
 * Stub reads it over raw Binder transactions.
 */
interface ServiceInterfaceFactory extends IInterface {
    String readId() throws RemoteException;

    class Stub implements ServiceInterfaceFactory {
        private final IBinder remote;

        Stub(IBinder b) {
            remote = b;
        }

        /**
         * Always builds a plain Stub; a subclass hides this with its own asInterface that returns
         * its subtype.
         */
        public static ServiceInterfaceFactory asInterface(IBinder b) {
            return b == null ? null : new Stub(b);
        }

        @Override
        public String readId() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                remote.transact(1, _data, _reply, 0);
                _reply.readException();
                // Reading the exception status first keeps the string read aligned with what the
                // service wrote.
                return _reply.readString();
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
}
