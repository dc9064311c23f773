/*
 * Binds to a service in another installed package, waits for its binder through a BinderWaiter,
 * and asks the service interface for an identifier. The target package is checked first with
 * PackageUtils.hasPackage, so an absent package returns null without binding. Every exception is
 * swallowed, and the service is unbound after both successful and failed binds, leaving null as
 * the only failure signal.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * Reads an identifier from a bound remote service.
 *
 */
public final class ServiceIdReader {

    public static String readIdFromService(Context context) {

        String deviceId = null;

        if (!PackageUtils.hasPackage(context,
                decodeChars(new char[]{},
                                        ""))) {
            return null;
        }

        try {
            Intent intent = new Intent();
            // The package and class names are both decoded here, so the intent names one explicit
            // component.
            intent.setClassName(decodeChars(new char[]{}, ""),
                            decodeChars(new char[]{},
                                                    ""));

            BinderWaiter connection = new BinderWaiter();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // Marks the waiter as used before waiting; a waiter already marked raises
                    // IllegalStateException, which skips the read but still reaches the unbind in
                    // finally.
                    if(!connection.bound) {
                        connection.bound = true;
                    }else {
                        throw new IllegalStateException();
                    }

                    // Blocks the calling thread for at most timeoutMillis while the service
                    // connection hands over the binder.
                    IBinder binder = connection.queue.poll(connection.timeoutMillis, TimeUnit.MILLISECONDS);
                    ServiceInterfaceFactory service = ServiceInterfaceFactory.Stub.asInterface(binder);
                    // Any failure in the proxy lookup or the remote call is caught below, leaving
                    // deviceId null.
                    deviceId = service.readId();
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Runs whether or not the read succeeded, so the binding does not outlive
                        // this call; an error from unbinding is ignored.
                        context.unbindService(connection);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Releases the connection even when bindService reports failure, and any exception
                // here is absorbed by the outer catch.
                context.unbindService(connection);
            }
        } catch (Exception ignored) {
        }
        return deviceId;
    }

    // Decodes an obfuscated string with the given key.
    private static String decodeChars(char[] chars, String key) {
        // Same in-place transform as PackageUtils.decodeChars, using this class's own constants.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > 0xff) {
                chars[i] = (char) ((chars[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                chars[i] = (char) (((((((((chars[i] << 7) | (chars[i] >> 1)) & 0xff) + i) & 0xff) ^ i) & 0xff) + 51) & 0xff);
                chars[i] = (char) (((((((chars[i] << 7) & 0xff) ^ ((chars[i] >> 1) & 0xff)) & 0xff) - 205) & 0xff));
                chars[i] = (char) (((((((chars[i] << 5)&0xff) | (chars[i] >> 3)) & 0xff) ^ key.charAt(i % keyLength))& 0xff));
            }
        }
        return new String(chars);
    }

}
