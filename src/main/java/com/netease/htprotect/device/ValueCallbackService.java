/*
 * Client for a service that answers through callbacks rather than replies. requestValue sends code
 * 1 and requestEnabled sends code 2, each carrying the interface token and a callback binder. Both
 * read only the exception status from the reply. The answers arrive later as transactions on the
 * callback binders, such as ServiceResultHolder's two, so a caller waits on those rather than on
 * the return.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a service that answers the value and its flag through callbacks;
 * Stub reads it over raw Binder transactions.
 */
interface ValueCallbackService extends IInterface {
    void requestValue(IBinder callback) throws RemoteException;

    void requestEnabled(IBinder callback) throws RemoteException;

    final class Stub implements ValueCallbackService {
        private final IBinder remote;

        private Stub(IBinder b) {
            remote = b;
        }

        public static ValueCallbackService asInterface(IBinder b) {
            return b == null ? null : new Stub(b);
        }

        @Override
        public void requestValue(IBinder callback) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                // The callback goes in as a strong binder, so the service can transact back on it
                // while it keeps the reference.
                _data.writeStrongBinder(callback);
                remote.transact(1, _data, _reply, 0);
                // A normal return only means the service accepted the request; the value itself
                // has not arrived yet.
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void requestEnabled(IBinder callback) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                _data.writeStrongBinder(callback);
                // The service tells the two requests apart only by this code: 1 asks for the
                // value, 2 for the flag.
                remote.transact(2, _data, _reply, 0);
                _reply.readException();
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
