/*
 * Binds to a service by explicit component and action, then sends the caller's own package name,
 * the hash of its first signing certificate from PackageUtils.getSignatureHash, and a decoded
 * third argument, and returns the identifier the service sends back. Calls are serialized on the
 * class lock and refused on the main thread. Empty answers, timeouts and exceptions all become
 * null, and the service is unbound after every successful bind.
 */
package com.netease.htprotect.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Reads an identifier from a bound service, passing the caller's signature hash.
 *
 */
public final class SignedServiceReader {

    /**
     * Synchronized on the class, so concurrent callers wait in turn rather than binding in
     * parallel.
     */
    public synchronized static String readSignedService(Context context) {

        // Returns at once on the main thread: the binder wait below would block it, and
        // ServiceConnection callbacks arrive on the main thread, so the wait could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }

        try {
            Intent intent = new Intent();
            // Sets an explicit component plus an action, all decoded here.
            intent.setComponent(new ComponentName(
                    decodeChars(new char[]{},
                                        ""),
                        decodeChars(new char[]{}, "")));
            intent.setAction(
                    decodeChars(new char[]{}, ""));

            BinderWaiter connection = new BinderWaiter();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // One-shot guard on the waiter; a waiter already marked skips straight to the
                    // unbind in finally.
                    if(!connection.bound) {
                        connection.bound = true;
                    }else {
                        throw new IllegalStateException();
                    }
                    // Blocks for at most timeoutMillis while waiting for the binder.
                    IBinder binder = connection.queue.poll(connection.timeoutMillis, TimeUnit.MILLISECONDS);
                    SignatureQueryService service = SignatureQueryService.Stub.asInterface(binder);
                    // The value is returned from inside the try, so the finally block still
                    // unbinds before the caller receives it.
                    return resolveWithService(service, context);
                } catch (Exception ignored) {
                } finally {
                    try {
                        context.unbindService(connection);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                context.unbindService(connection);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns null for a null proxy, for any exception during the query, and for an empty answer,
     * so callers never receive an empty string. If getSignatureHash yields null, that null is
     * passed to the service as the hash.
     */
    private static String resolveWithService(SignatureQueryService service, Context context) {
        if (service == null) {
            return null;
        }

        String identifier = null;
        try {
            String packageName = context.getPackageName();
            identifier = service.querySignature(packageName,
                    PackageUtils.getSignatureHash(context, packageName),
                    decodeChars(new char[]{}, ""));

        } catch (Exception ignored) {
        }


        // TextUtils.isEmpty treats both null and "" as empty, and both become null here.
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }

        return identifier;
    }

    // Decodes an obfuscated string with the given key.
    public static String decodeChars(char[] chars, String key) {
        // Same transform as PackageUtils.decodeChars, using this class's own constants; it is
        // public here, unlike in the other readers.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > 0xff) {
                chars[i] = (char) ((chars[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                chars[i] = (char) (((((((((chars[i] << 7) | (chars[i] >> 1)) & 0xff) + i) & 0xff) ^ i) & 0xff) + 90) & 0xff);
                chars[i] = (char) (((((((chars[i] << 7) & 0xff) ^ ((chars[i] >> 1) & 0xff)) & 0xff) - 166) & 0xff));
                chars[i] = (char) (((((((chars[i] << 5)&0xff) | (chars[i] >> 3)) & 0xff) ^ key.charAt(i % keyLength))& 0xff));
            }
        }
        return new String(chars);
    }

}
