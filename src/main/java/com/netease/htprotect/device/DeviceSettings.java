/*
 * Looks up a string value and a boolean flag from up to three sources: two Settings.Global
 * entries, then a content provider, then a bound service in a host package chosen by
 * PackageFinder. getValue goes through getValueInternal. When both settings entries are non-empty,
 * it returns them at once and queues a PrefetchTask that queries the provider or service in the
 * background; otherwise it queries one of them synchronously. The provider is used only when
 * isProviderUsable passes, which needs the host package's metadata version and a provider whose
 * signature matches this app's or which has the system flag. Caught provider failures give
 * DEFAULT_VALUE with the flag set, while caught service failures give null.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Obtains config values from system settings.
 */
public final class DeviceSettings {
    /**
     * The first key to be fetched from system settings.
     */
    private static final String KEY_FIRST = decodeChars(new char[]{}, "");

    /**
     * The second key to be fetched from system settings.
     */
    private static final String KEY_SECOND = decodeChars(new char[]{},
            "");

    /**
     * The default value used while the real value has not been obtained.
     */
    public static final String DEFAULT_VALUE = decodeChars(new char[]{}, "");

    // Decodes an obfuscated string constant.
    public static String decodeChars(char[] chars, String key) {
        // The given array is rewritten in place and the result is built from it, so the caller's
        // array is changed; the key is cycled with i % len.
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            // Chars above 0xff keep their high byte and only have the low byte XORed with the low
            // byte of the key char; the others go through fixed byte rotations, index mixing and
            // offsets, each step masked to 0..255, and end XORed with the key char.
            if (chars[i] > ((char) 0xff)) {
                chars[i] = (char) (((chars[i] ^ (0xff & key.charAt(i % len))) & 0xffff));
            } else {
                int temp = ((((chars[i] << 7 | chars[i] >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 41 & 0xff;
                int temp2 = ((temp << 7 & 0xff ^ temp >> 1 & 0xff) & 0xff) - 215 & 0xff;
                chars[i] = (char) (((temp2 << 5 & 0xff | temp2 >> 3 & 0xff) & 0xff ^ key.charAt(i % len)) & 0xff);
            }
        }
        return new String(chars);
    }

    /**
     * The executor for refreshing the value from the ContentProvider or the AIDL service in the background.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            0, 3, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(2048), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Built once at class load from a decoded scheme, authority and path; isTrustedProvider
     * resolves its authority and readFromProvider queries it.
     */
    static final Uri PROVIDER_URI = new Uri.Builder()
            .scheme(decodeChars(new char[]{},
            ""))
            .authority(decodeChars(new char[]{},
            ""))
            .path(decodeChars(new char[]{}, "")).build();

    /**
     * Fetches the value using direct access or inter-process communication.
     */
    public static String getValue(final Context context) {
        // Only readFromService can produce a null Value, so null here means the service path was
        // taken and failed; value.value itself can still be null when a provider cell is null.
        final Value value = getValueInternal(context);
        if (value == null) {
            return null;
        }
        return value.value;
    }

    public DeviceSettings() {
    }

    /**
     * Returns true if the provider is trusted.
     */
    private static boolean isTrustedProvider(Context context, Uri uri) {
        // A null argument, an authority that resolves to no provider, a provider without an owning
        // package name, or any exception from the package manager all give false.
        if (context == null || uri == null) {
            return false;
        }
        try {
            final String authority = uri.getAuthority();
            if (authority == null) {
                return false;
            }
            final PackageManager packageManager = context.getPackageManager();
            final ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
            if (info == null) {
                return false;
            }
            final ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo == null) {
                return false;
            }
            final String packageName = appInfo.packageName;
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            // Same signature as this app, or a system app.
            return packageManager.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH
                    || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns true if the host package is recent enough and its provider is trusted.
     */
    static boolean isProviderUsable(Context context) {
        // The checks short-circuit left to right, so the provider is resolved only once the host
        // metadata version reaches 30462100; the -1 that getVersionCode returns on failure always
        // fails this test.
        return context != null && PROVIDER_URI != null && getVersionCode(context) >= 30462100
                && isTrustedProvider(context, PROVIDER_URI);
    }

    /**
     * Returns the version number from the host package's metadata, or -1.
     */
    static int getVersionCode(Context context) {
        // Parses the string form of one metadata entry, so both an Integer and a numeric String
        // work; a missing package or entry, or non-numeric text, is caught and gives -1.
        if (context == null) {
            return -1;
        }
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    PackageFinder.findPackageName(context), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object version = appInfo.metaData.get(decodeChars(new char[]{},
                        ""));
                if (version != null) {
                    return Integer.parseInt(version.toString());
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Obtains the value.
     */
    private static Value getValueInternal(final Context context) {

        // Read the value directly from the global settings.
        try {
            // If either entry is null or empty, or reading throws, control falls through to the
            // provider or service query below.
            final String value = Settings.Global.getString(context.getContentResolver(), KEY_FIRST);
            final String enabled = Settings.Global.getString(context.getContentResolver(), KEY_SECOND);
            // EXECUTOR has a core size of 0, so one worker drains its queue until all 2048 slots
            // fill; only then do up to three threads run, and tasks beyond that are silently
            // dropped by DiscardPolicy. Idle threads end after 60 seconds. The caller does not
            // wait for the refresh.
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(enabled)) {
                // Refresh the values from the ContentProvider or the AIDL service in the background.
                EXECUTOR.execute(new PrefetchTask(context));
                // Boolean.parseBoolean ignores case, so "TRUE" gives true and anything else, such
                // as "1", gives false.
                return new Value(value, Boolean.parseBoolean(enabled));
            }
        } catch (Throwable ignore) {
        }

        // Obtain the value from the ContentProvider or the AIDL service.
        if (isProviderUsable(context)) {
            // readFromProvider runs isProviderUsable again, so callers that reach it directly are
            // also covered.
            return readFromProvider(context);
        }
        return readFromService(context);
    }

    /**
     * Obtains the value from the ContentProvider.
     */
    static Value readFromProvider(Context context) {
        // An unusable provider yields DEFAULT_VALUE with the flag true rather than null.
        if (!isProviderUsable(context)) {
            return new Value(DEFAULT_VALUE, true);
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PROVIDER_URI,
                    null, null, null, null);
            // Only the first row is read; a null cursor or an empty result gives the default pair.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent;
                // the catch swallows it, the cursor is closed, and the default pair is returned.
                final int valueIndex = cursor.getColumnIndexOrThrow(decodeChars(new char[]{}, ""));
                final int enabledIndex = cursor.getColumnIndexOrThrow(decodeChars(new char[]{}, ""));
                final String value = cursor.getString(valueIndex);
                final String enabled = cursor.getString(enabledIndex);

                // Null cells give false from both equalsIgnoreCase and parseBoolean, so a row
                // whose cells are both null yields Value(null, false).
                return new Value(value,
                        DEFAULT_VALUE.equalsIgnoreCase(value) || // if value is the default one.
                                Boolean.parseBoolean(enabled)); // or if the flag column is true.
            }
            return new Value(DEFAULT_VALUE, true);
        } catch (Throwable ignored) {
        } finally {
            PackageUtils.closeQuietly(cursor);
        }
        return new Value(DEFAULT_VALUE, true);
    }

    /**
     * Obtains the value from the AIDL service.
     */
    static Value readFromService(final Context context) {
        // The host package must exist: otherwise getPackageInfo throws NameNotFoundException and
        // the method returns null before any bind. The PackageInfo itself is not used.
        BinderWaiter waiter = null;
        try {
            final PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(PackageFinder.findPackageName(context), PackageManager.GET_META_DATA);
            waiter = new BinderWaiter();
            final Intent intent = new Intent(decodeChars(new char[]{}, ""));
            intent.setPackage(PackageFinder.findPackageName(context));
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                // Binds to the AIDL service successfully.
                try {
                    // Setting bound before waiting marks this waiter as used; if the throw
                    // happens, it is caught and leads to null after unbinding.
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }
                    waiter.bound = true;
                    // poll returns null when no binder arrives within waiter.timeoutMillis, and
                    // asInterface then returns null; the call on it throws and is caught, so a
                    // slow service gives null.
                    final IBinder binder = waiter.queue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS);
                    final ValueService service = ValueService.Stub.asInterface(binder);
                    return new Value(service.getValue(), service.isEnabled());
                } catch (Exception ignore) {
                } finally {
                    // Every successful bind is undone here, whether the read succeeded or failed.
                    try {
                        context.unbindService(waiter);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // The connection is released even when the bind was refused.
                context.unbindService(waiter);
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
        return null;
    }

    /**
     * Holds a value together with its flag.
     */
    static final class Value {
        /**
         * The value.
         */
        final String value;

        /**
         * The flag read along with the value.
         */
        private final boolean enabled;

        /**
         * Both fields are final, so a Value never changes after it is built.
         */
        public Value(String value, boolean enabled) {
            this.value = value;
            this.enabled = enabled;
        }
    }

    static final class PackageFinder {
        /**
         * Returns null for an empty name, a null context or package manager, or any lookup
         * exception, such as for a package that is not installed.
         */
        private static PackageInfo findPackage(Context context, String packageName) {
            try {
                if (!TextUtils.isEmpty(packageName) && context != null) {
                    final PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        return pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    }
                }
            } catch (Exception ignore) {
            }
            return null;
        }

        /**
         * Tries three candidate names in a fixed order and returns the name paired with the first
         * one found installed; if none is installed, it returns a fallback name without checking
         * it, so callers may still get an absent package.
         */
        public static String findPackageName(Context context) {
            if (findPackage(context,
                    decodeChars(new char[]{}, "")) != null) {
                return decodeChars(new char[]{},
                        "");
            }
            if (findPackage(context,
                    decodeChars(new char[]{}, "")) != null) {
                return decodeChars(new char[]{},
                        "");
            }
            if (findPackage(context,
                    decodeChars(new char[]{},
                    "")) != null) {
                return decodeChars(new char[]{},
                        "");
            }
            return decodeChars(new char[]{},
                    "");
        }
    }
}
