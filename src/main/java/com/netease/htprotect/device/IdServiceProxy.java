package com.netease.htprotect.device;

import android.os.IBinder;

/**
 * Binder interface of a second vendor service that answers an identifier: the same transaction as ServiceInterfaceFactory's.
 */
interface IdServiceProxy extends ServiceInterfaceFactory {

    /**
     * Inherits readId and its transaction code 1 unchanged; only the interface type that
     * asInterface returns differs.
     */
    final class Stub extends ServiceInterfaceFactory.Stub implements IdServiceProxy {
        private Stub(IBinder b) {
            super(b);
        }

        public static IdServiceProxy asInterface(IBinder b) {
            return b == null ? null : new IdServiceProxy.Stub(b);
        }
    }
}
