/*
 * Gets an identifier by binding to a service resolved from an action inside one package. It
 * returns null when the package is absent or any step fails. The bind, wait and unbind sequence
 * matches the other bound providers. The difference is that the result comes from
 * OaidServiceStub.Proxy.getOaid.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * 通过bind intent的形式获取设备标识
 */
public final class IntentServiceIdProvider {
    public static String getIntentServiceId(Context context) {
        try {
            if (!PackageUtils.hasPackage(context, decode(new char[]{}, ""))) {
                return null;
            }

            // The action goes into the constructor and setPackage limits resolution to one
            // package. The system therefore picks the component, unlike an explicit ComponentName.
            Intent intent = new Intent(decode(new char[]{}, ""));
            intent.setPackage(decode(new char[]{}, ""));
            String oaid = null;
            BinderWaiter binderWaiter = new BinderWaiter();
            // When the bind succeeds, the finally block unbinds once the wait and the call end,
            // whatever their outcome. Errors from that unbind are ignored.
            if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (binderWaiter.bound) {
                        throw new IllegalStateException();
                    }
                    binderWaiter.bound = true;
                    // Waits up to timeoutMillis for the binder. Any failure in this wait or the
                    // getOaid call leaves oaid null.
                    IBinder binder = binderWaiter.queue.poll(binderWaiter.timeoutMillis, TimeUnit.MILLISECONDS);
                    oaid = OaidServiceStub.Proxy.asInterface(binder).getOaid();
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
     * Same scheme as the other decode copies, using offsets 194 and 62. Characters above 255 keep
     * their high byte and XOR their low byte with the key.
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
                int rotated = ((((((((c << 7) | (c >> 1)) & 255) + i) & 255) ^ i) & 255) + 194) & 255;
                int mixed = (((((rotated << 7) & 255) ^ ((rotated >> 1) & 255)) & 255) - 62) & 255;
                cArr[i] = (char)((((((mixed << 5) & 255) | ((mixed >> 3) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }

}
