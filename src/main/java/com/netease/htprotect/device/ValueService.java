/*
 * Client for the settings host's service that answers directly in the reply. getValue sends code 1
 * and reads a string; isEnabled sends code 2 and reads an int. Each first writes the interface
 * token and then reads the reply's exception status. ValueCallbackService asks the same kind of
 * service through callback binders instead.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the settings host's service that answers the value and its flag;
 * Stub reads it over raw Binder transactions.
 */
interface ValueService extends IInterface {
    String getValue() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    final class Stub implements ValueService {
        private final IBinder remote;

        private Stub(IBinder b) {
            remote = b;
        }

        public static ValueService asInterface(IBinder b) {
            return b == null ? null : new Stub(b);
        }

        @Override
        public String getValue() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                remote.transact(1, _data, _reply, 0);
                // Rethrows a reported service exception; otherwise the reply's string, possibly
                // null, is the value.
                _reply.readException();
                return _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                // Code 2 selects the flag; the service distinguishes the two calls only by this
                // code.
                remote.transact(2, _data, _reply, 0);
                _reply.readException();
                // The flag comes back as an int; any nonzero value, e.g. 1 or -1, reads as true.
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
}
