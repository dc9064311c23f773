/*
 * Reads a string value and a boolean flag from two system settings entries. Settings.Global is
 * tried first and Settings.Secure second, and a bound service is used only when neither table
 * holds both entries. The service answers two asynchronous requests whose callbacks feed a
 * ServiceResultHolder, and a latch bounds the wait to three seconds. An exception while reading
 * settings makes getValue return null.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SettingsReader {
    public static final String KEY_FIRST = decodeChars(new char[]{},
            "");
    public static final String KEY_SECOND = decodeChars(new char[]{},
            "");

    public static String getValue(Context context) {
        Result result = readSettings(context);
        if (result == null) {
            return null;
        } else {
            return result.value;
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeChars(char[] chars, String key) {
        // Same transform as DeviceSettings.decodeChars except for its two additive constants; it
        // also overwrites the given array.
        int len = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > ((char) 0xff)) {
                chars[i] = (char) (((chars[i] ^ (0xff & key.charAt(i % len))) & 0xffff));
            } else {
                int temp = ((((chars[i] << 7 | chars[i] >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 156 & 0xff;
                int temp2 = ((temp << 7 & 0xff ^ temp >> 1 & 0xff) & 0xff) - 100 & 0xff;
                chars[i] = (char) (((temp2 << 5 & 0xff | temp2 >> 3 & 0xff) & 0xff ^ key.charAt(i % len)) & 0xff);
            }
        }
        return new String(chars);
    }

    private static Result readSettings(Context context) {
        try {
            // Both Secure values replace both Global ones when either Global entry is empty, so
            // the pair never mixes the two tables.
            String value = Settings.Global.getString(context.getContentResolver(), KEY_FIRST);
            String enabled = Settings.Global.getString(context.getContentResolver(), KEY_SECOND);
            // Fall back to the secure settings when the global ones are incomplete.
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(enabled)) {
                value = Settings.Secure.getString(context.getContentResolver(), KEY_FIRST);
                enabled = Settings.Secure.getString(context.getContentResolver(), KEY_SECOND);
            }
            // If the Secure pair is also incomplete, the service is tried only when hasService
            // finds it; otherwise the result is null.
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(enabled)) {
                if (!hasService(context)) {
                    return null;
                }
                return fetchFromService(context);
            }
            Result result = new Result();
            result.value = value;
            // parseBoolean ignores case, so "True" gives true and "1" gives false.
            result.enabled = Boolean.parseBoolean(enabled);
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A missing package makes getPackageInfo throw NameNotFoundException, which becomes false
     * before any query; the result is true only when that package has at least one service for the
     * action.
     */
    private static boolean hasService(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(decodeChars(new char[]{}, ""), 0);
            Intent intent = new Intent(decodeChars(new char[]{},
                    ""));
            intent.setPackage(decodeChars(new char[]{}, ""));
            List<ResolveInfo> list = pm.queryIntentServices(intent, 0);
            if (!list.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static Result fetchFromService(Context context) {
        ServiceResultHolder helper = new ServiceResultHolder();
        try {
            Intent intent = new Intent();
            intent.setAction(decodeChars(new char[]{}, ""));
            intent.setPackage(decodeChars(new char[]{},
                    ""));
            final BinderWaiter waiter = new BinderWaiter();
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }
                    waiter.bound = true;
                    // On a timeout the binder is null, and the failure that follows is caught
                    // before helper.result is replaced below.
                    IBinder binder = waiter.queue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS);
                    ValueCallbackService service = ValueCallbackService.Stub.asInterface(binder);
                    // A fresh Result is put in place before both requests, so a wait that times
                    // out still returns this object with whatever was written to it by then; a new
                    // Result starts with a null value and a false flag.
                    helper.result = new Result();
                    service.requestValue(helper.valueCallback);
                    service.requestEnabled(helper.enabledCallback);
                    // The await outcome is not checked, so a timeout and a completed wait both go
                    // on to unbinding and the return.
                    helper.latch.await(3000, TimeUnit.MILLISECONDS);
                } catch (Exception ignore) {
                } finally {
                    try {
                        context.unbindService(waiter);
                    } catch (Exception ignore) {
                    }
                }
            } else {
                context.unbindService(waiter);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                // The latch is counted down twice on every exit path, including a refused bind or
                // an early exception.
                helper.latch.countDown();
                helper.latch.countDown();
            } catch (Exception ignore) {

            }
        }
        return helper.result;
    }

    public static final class Result {
        public String value;
        public boolean enabled;
    }
}
