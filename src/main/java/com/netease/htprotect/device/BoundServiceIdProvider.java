/*
 * Gets an identifier from another app's bound service and returns null when any step fails.
 * getBoundServiceId first checks that a package is present. It then builds an explicit intent from
 * decoded names and binds a BinderWaiter. It waits on the waiter's queue for the binder and reads
 * getOaid through IdServiceStub.Proxy.
 */
package com.netease.htprotect.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * 安卓绑定服务的设备标识获取
 */
public final class BoundServiceIdProvider {
    public static String getBoundServiceId(Context context) {
        try {
            if (!PackageUtils.hasPackage(context, decode(new char[]{}, ""))) {
                return null;
            }

            Intent intent = new Intent();
            intent.setAction(decode(new char[]{}, ""));
            intent.setComponent(new ComponentName(decode(new char[]{}, ""), decode(new char[]{}, "")));

            String oaid = null;
            BinderWaiter binderWaiter = new BinderWaiter();
            // BIND_AUTO_CREATE lets the system start the service if it is not running. After a
            // successful bind, the finally block always unbinds, even when the wait or the remote
            // call throws.
            if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (binderWaiter.bound) {
                        throw new IllegalStateException();
                    }
                    binderWaiter.bound = true;
                    // Blocks the calling thread for up to timeoutMillis while waiting for a binder
                    // delivered through the waiter's queue.
                    IBinder binder = binderWaiter.queue.poll(binderWaiter.timeoutMillis, TimeUnit.MILLISECONDS);
                    // Any exception here is caught just below, so oaid stays null and that null is
                    // returned.
                    oaid = IdServiceStub.Proxy.asInterface(binder).getOaid();
                } catch (Exception e) {
                } finally {
                    try {
                        context.unbindService(binderWaiter);
                    } catch (Exception e1) {
                    }
                }
            } else {
                context.unbindService(binderWaiter);
            }
            return oaid;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds text in place in cArr, using str as the key. Characters above 255 are XORed with
     * the low byte of the key character at i modulo the key length. Smaller characters are
     * rotated, mixed with their index, offset by 246 and 10, rotated again and XORed with the key,
     * giving 8-bit results.
     */
    private static String decode(char[] cArr, String str)
    {
        int length = str.length();
        for(int i = 0; i < cArr.length; i++)
        {
            char c = cArr[i];
            if(c > 255)
            {
                cArr[i] = (char)((c ^ (str.charAt(i % length) & 255)) & 65535);
            }
            else
            {
                // (c << 7) | (c >> 1) masked to 8 bits rotates the byte right by one. For example,
                // c = 2 at i = 0 becomes 1, and 1 + 246 gives 247.
                int rotated = ((((((((c << 7) | (c >> 1)) & 255) + i) & 255) ^ i) & 255) + 246) & 255;
                int mixed = (((((rotated << 7) & 255) ^ ((rotated >> 1) & 255)) & 255) - 10) & 255;
                cArr[i] = (char)((((((mixed << 5) & 255) | ((mixed >> 3) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }
}
