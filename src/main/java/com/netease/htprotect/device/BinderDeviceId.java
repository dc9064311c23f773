/*
 * Looks up an identifier string by trying three routes in order. The first is a reflective lookup
 * through PackageUtils. If that gives nothing, it binds a service when a given package is
 * installed, or otherwise makes a raw binder transaction on a service fetched through a static
 * method found by reflection. Every class, method, package, action and service name used here is
 * computed at run time by decryptDeviceString. Failures along the way are swallowed and come back
 * as null.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public final class BinderDeviceId {

    /**
     * Code passed to IBinder.transact in readStringFromBinder; the request parcel is sent empty
     * and the first value of the reply is read as a string.
     */
    private static int TRANSACT_CODE = 4;

    /**
     * Loads a class, calls its declared method that takes one String, and casts the result to
     * IBinder; a reflection failure or a non-IBinder result (ClassCastException) is caught and
     * gives null.
     */
    private static IBinder getServiceBinder() {
        try {
            Class<?> serviceManagerClass = Class.forName(decryptDeviceString(new char[] {}, ""));
            Method getService = serviceManagerClass.getDeclaredMethod(decryptDeviceString(new char[] {}, ""), String.class);
            // The target passed to invoke is null, so the method must be static; on an instance
            // method this throws NullPointerException, which is caught.
            Object result = getService.invoke(null, decryptDeviceString(new char[] {}, ""));
            if (result != null) {
                return (IBinder) result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A non-empty reflective value wins outright; otherwise the installed-package check picks the
     * bound-service route or the raw binder route, and a missing binder returns null at once.
     */
    public static String getId(Context context) {
        String id = PackageUtils.invokeReflective(decryptDeviceString(new char[] {}, ""), "");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        String deviceId;
        if (PackageUtils.hasPackage(context, decryptDeviceString(new char[] {}, ""))) {
            deviceId = getIdViaBinderService(context);
        } else {
            IBinder binderService = getServiceBinder();
            if (binderService == null) {
                return null;
            }
            deviceId = readStringFromBinder(binderService);
        }
        return deviceId;
    }

    private static String readStringFromBinder(IBinder binder) {
        if (binder != null) {
            Parcel data = Parcel.obtain();
            Parcel result = Parcel.obtain();
            try {
                // Flags 0 makes this a two-way call that waits for the reply; a RemoteException
                // falls through to the final null.
                binder.transact(TRANSACT_CODE, data, result, 0);
                return result.readString();
            } catch (RemoteException e) {
            } finally {
                // Both pooled parcels are returned on every path, including after a successful
                // read.
                data.recycle();
                result.recycle();
            }
        }
        return null;
    }

    // 解密混淆后的字符串
    private static String decryptDeviceString(char[] src, String key) {
        int keyLength = key.length();
        for (int i = 0; i < src.length; i++) {
            char ch = src[i];
            // Chars above 255 are only XORed with the low byte of the key char at i modulo the key
            // length; with an empty key and a non-empty array the modulo throws
            // ArithmeticException.
            if (ch > 255) {
                src[i] = (char) ((ch ^ ((key.charAt(i % keyLength) & 0xFF) & 0xFFFF)) & 0xFFFF);
            } else {
                // Rotate right by one within 8 bits, add and then XOR the index, add a constant,
                // rotate right by one again (the two shifted parts share no bit, so XOR acts as
                // OR), subtract a second constant, rotate left by five, then XOR with the key
                // byte.
                int rotated = (((ch << 7) | (ch >> 1)) & 0xFF);
                int added = (rotated + i) & 0xFF;
                int mixed = added ^ i;
                int masked = (mixed & 0xFF);
                int offset = (masked + 124) & 0xFF;
                int shiftedHigh = (offset << 7) & 0xFF;
                int shiftedLow = (offset >> 1) & 0xFF;
                int folded = shiftedHigh ^ shiftedLow;
                int foldedMasked = (folded & 0xFF);
                int reduced = (foldedMasked - 132) & 0xFF;
                int rotatedHigh = (reduced << 5) & 0xFF;
                int rotatedLow = (reduced >> 3) & 0xFF;
                int rotatedBack = (rotatedHigh | rotatedLow) & 0xFF;
                src[i] = (char) ((rotatedBack ^ (key.charAt(i % keyLength) & 0xFF)) & 0xFF);
            }
        }
        // src is overwritten in place; an empty array returns an empty string without reading the
        // key.
        return new String(src);
    }

    /**
     * Binds by action and package, waits on the BinderWaiter for the connected binder, wraps it
     * with the stub and calls getId; every exception leaves id null.
     */
    private static String getIdViaBinderService(Context context) {
        String id = null;
        try {
            Intent intent = new Intent(decryptDeviceString(new char[] {}, ""));
            intent.setPackage(decryptDeviceString(new char[] {}, ""));
            BinderWaiter binderWaiter = new BinderWaiter();
            if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (binderWaiter.bound) {
                        throw new IllegalStateException();
                    }
                    binderWaiter.bound = true;
                    // The wait on the queue is bounded by timeoutMillis; a missing binder or a
                    // failing remote call is caught here, and the finally block then unbinds.
                    id = DeviceIdInterface.Stub.asInterface(binderWaiter.queue.poll(binderWaiter.timeoutMillis, TimeUnit.MILLISECONDS)).getId();
                } catch (Exception e) {
                } finally {
                    try {
                        context.unbindService(binderWaiter);
                    } catch (Exception e) {
                    }
                }
            } else {
                // Android expects unbindService even after bindService returns false; an exception
                // from it is caught by the outer handler.
                context.unbindService(binderWaiter);
            }
        } catch (Exception e2) {
        }
        return id;
    }
}
