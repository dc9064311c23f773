/*
 * Client for an identifier service that expects the caller to describe itself. querySignature
 * writes the token, the package name, the signature and the type, sends code 1, and reads the
 * exception status and a string. Stub is not final, and SignatureServiceProxy.Stub inherits this
 * layout for a second service.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a vendor service that answers an identifier to a signed caller;
 * Stub reads it over raw Binder transactions.
 */
interface SignatureQueryService extends IInterface {
    String querySignature(String packageName, String signature, String type) throws RemoteException;

    class Stub implements SignatureQueryService {
        private final IBinder remote;

        Stub(IBinder b) {
            remote = b;
        }

        public static SignatureQueryService asInterface(IBinder b) {
            return b == null ? null : new Stub(b);
        }

        @Override
        public String querySignature(String packageName, String signature, String type) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(RemoteIdentityLoader.decode(new char[]{}, ""));
                // The three strings follow the token in this fixed order; a service reading them
                // in another order would mix them up.
                _data.writeString(packageName);
                _data.writeString(signature);
                _data.writeString(type);
                remote.transact(1, _data, _reply, 0);
                _reply.readException();
                // Answers whatever string the service wrote, null included.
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
