package com.netease.htprotect.device;

import android.os.IBinder;

/**
 * Binder interface of a second vendor service that answers an identifier to a signed caller:
 * the same transaction as SignatureQueryService's.
 */
interface SignatureServiceProxy extends SignatureQueryService {

    /**
     * Reuses SignatureQueryService's transaction unchanged; only the returned interface type
     * differs.
     */
    final class Stub extends SignatureQueryService.Stub implements SignatureServiceProxy {
        private Stub(IBinder b) {
            super(b);
        }

        public static SignatureServiceProxy asInterface(IBinder b) {
            return b == null ? null : new SignatureServiceProxy.Stub(b);
        }
    }
}
