/*
 * Returns a device identifier, preferring a global system setting. If the setting is empty, it
 * binds to a named service and asks it for an ID. The service call passes this app's package name
 * to DeviceIdServiceStub.Proxy.getDeviceId. If every service step fails, the value read from the
 * setting is returned unchanged.
 */
package com.netease.htprotect.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * 先从系统设置读取设备标识，读取不到时绑定服务获取
 */
public final class SettingsOrServiceIdProvider
{
    public static String getSettingsOrServiceId(Context context)
    {
        // This read is outside the try. An exception here reaches the caller rather than becoming
        // null.
        String uuid = Settings.Global.getString(context.getContentResolver(), decode(new char[]{}, ""));
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        } else {
            try {
                // getPackageInfo throws if the package is not installed. That jumps to the outer
                // catch and skips binding.
                context.getPackageManager().getPackageInfo(decode(new char[]{}, ""), 0);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(decode(new char[]{}, ""),
                        decode(new char[]{}, "")));

                BinderWaiter binderWaiter = new BinderWaiter();
                // The finally block unbinds after a successful bind regardless of outcome, and any
                // unbind error is ignored.
                if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                    try {
                        if (binderWaiter.bound) {
                            throw new IllegalStateException();
                        }
                        binderWaiter.bound = true;
                        IBinder binder = binderWaiter.queue.poll(binderWaiter.timeoutMillis, TimeUnit.MILLISECONDS);
                        // If the wait or the call throws, uuid keeps the null or empty value read
                        // from the setting.
                        uuid = DeviceIdServiceStub.Proxy.asInterface(binder).getDeviceId(context.getPackageName());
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
            } catch (Exception e) {
            }
            // The result is either the service reply or the earlier setting value. A null or empty
            // setting is returned as it is.
            return uuid;
        }
    }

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
                // This copy uses offsets 36 and 220. The modulo-256 masking keeps each step within
                // one byte.
                int rotated = ((((((((c << 7) | (c >> 1)) & 255) + i) & 255) ^ i) & 255) + 36) & 255;
                int mixed = (((((rotated << 7) & 255) ^ ((rotated >> 1) & 255)) & 255) - 220) & 255;
                cArr[i] = (char)((((((mixed << 5) & 255) | ((mixed >> 3) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }
}
