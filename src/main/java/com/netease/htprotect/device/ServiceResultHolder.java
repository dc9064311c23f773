/*
 * Receives the two answers a bound service sends back as calls instead of replies. valueCallback
 * and enabledCallback are local Binders handed to the service; each checks the interface token on
 * FIRST_CALL_TRANSACTION and fills one field of result. The latch starts at two, so a waiter is
 * released only after both callbacks have arrived. result must be assigned before either callback
 * fires.
 */
package com.netease.htprotect.device;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

/**
 * Collects the value and the flag that a bound service calls back with; each callback fills
 * result and counts the latch down.
 */
final class ServiceResultHolder {
    SettingsReader.Result result;
    final CountDownLatch latch = new CountDownLatch(2);

    final Binder valueCallback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code, the framework's own interface queries included, goes to Binder's
            // default handling.
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(RemoteIdentityLoader.decode(new char[]{}, ""));
            // Writes into result with no null check, so a holder whose result was never set fails
            // here.
            result.value = data.readString();
            latch.countDown();
            return true;
        }
    };

    final Binder enabledCallback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(RemoteIdentityLoader.decode(new char[]{}, ""));
            // The service sends the flag as an int; any nonzero value counts as enabled.
            result.enabled = data.readInt() != 0;
            latch.countDown();
            return true;
        }
    };
}
