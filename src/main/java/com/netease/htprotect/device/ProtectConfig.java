/*
 * Looks up per-key string values from a content provider and keeps each one on its entry until the
 * expiry time the provider reports. `resolve` either returns an entry's cached value or queries
 * the provider with the entry's key, then copies the first row's value, code and expiry back into
 * that entry. When the row's code is not 1000, `resolve` also registers a broadcast receiver once
 * per instance and re-probes the provider through `queryAvailable`. That probe stores its result
 * in `available`, so later probes reuse it unless forced.
 */
package com.netease.htprotect.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * Resolves per-key values from a content provider, caching each value until its expiry time.
 */
public class ProtectConfig {

    /**
     * Volatile so the double-checked locking in `getInstance` never hands another thread a partly
     * constructed object.
     */
    public static volatile ProtectConfig instance;

    /**
     * Three states: null means not probed yet, false is also stored after any failed probe, and
     * true only after the provider returned the expected value.
     */
    public Boolean available;
    /**
     * Registered at most once, under the lock on this instance in `resolve`.
     */
    public BroadcastReceiver resetReceiver;

    /**
     * Each entry holds a lookup key plus the value, code and expiry that `resolve` writes back.
     */
    public ProtectEntry settingsEntry = new ProtectEntry(
            decode(new char[]{}, ""));
    public ProtectEntry bindEntry = new ProtectEntry(
            decode(new char[]{}, ""));
    public ProtectEntry intentEntry = new ProtectEntry(
            decode(new char[]{}, ""));
    public ProtectEntry deviceEntry = new ProtectEntry(
            decode(new char[]{}, ""));

    public static ProtectConfig getInstance() {
        if (instance == null) {
            synchronized (ProtectConfig.class) {
                // Second check inside the lock, so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new ProtectConfig();
                }
            }
        }
        return instance;
    }

    /* ---- internal cursor reader ---- */

    private static ProtectRow readRow(Cursor c) {
        // Returns a row with default fields when the cursor is null or closed, or when a column is
        // missing.
        ProtectRow row = new ProtectRow();
        if (c == null || c.isClosed()) {
            return row;
        }
        try {
            // The return value is ignored: on an empty cursor the getters below throw, and the
            // catch returns whatever was filled so far.
            c.moveToFirst();
            int idx;
            idx = c.getColumnIndex(decode(new char[]{}, ""));
            if (idx >= 0)
                row.value = c.getString(idx);

            idx = c.getColumnIndex(decode(new char[]{}, ""));
            if (idx >= 0)
                row.code = c.getInt(idx);

            idx = c.getColumnIndex(decode(new char[]{}, ""));
            if (idx >= 0)
                row.expiresAt = c.getLong(idx);
        } catch (Exception ignored) {
        }
        return row;
    }

    /**
     * Rewrites `_buf` in place and returns it as a new string. Characters above 255 are XORed with
     * the low byte of the key character at the same position, modulo the key length. Other
     * characters go through the byte steps below. `key` must not be empty whenever `_buf` is not,
     * because `i % klen` divides by its length.
     */
    private static String decode(char[] _buf, String key) {
        int klen = key.length();
        for (int i = 0; i < _buf.length; i++) {
            char c = _buf[i];
            if (c > 255) {
                char k = key.charAt(i % klen);
                _buf[i] = (char) ((c ^ (k & 255)) & 65535);
                continue;
            }
            int enc = c;
            int step = enc;
            // Rotates the low byte right by one bit.
            int v0 = ((enc << 7) | (step >> 1)) & 255;
            int v1 = v0 + i & 255;
            int v2 = v1 ^ i;
            int v3 = v2 & 255;
            int v4 = v3 + 118;
            int v5 = v4 & 255;
            int shiftL = (v5 << 7) & 255;
            int shiftR = (v5 >> 1) & 255;
            // XOR, not OR, so this is not a rotation.
            int x = shiftL ^ shiftR;
            int mask = x & 255;
            int v6 = mask - 138;
            int enc2 = v6 & 255;
            int c2 = enc2;
            // Rotates the byte left by five bits before the final XOR with the key byte.
            int r0 = ((c2 << 5) | (c2 >> 3)) & 255;
            int c3 = i % klen;
            int k0 = key.charAt(c3) & 255;
            int r1 = r0 ^ k0;
            int r2 = r1 & 255;
            _buf[i] = (char) (r2 & 255);
        }
        return new String(_buf);
    }

    /* ---- probe whether the provider is present and reports the expected value ---- */

    private boolean queryAvailable(Context ctx, boolean force) {
        // Reuses the stored answer unless `force` is true.
        Boolean cached = available;
        if (cached != null && !force) {
            return cached;
        }

        // A missing context or provider is recorded as unavailable without querying.
        if (ctx == null || !PackageUtils.hasProvider(ctx,
                decode(new char[]{}, ""))) {
            available = false;
            return false;
        }

        Cursor c = null;
        try {
            Uri uri = Uri.parse(
                    decode(new char[]{}, ""));
            c = ctx.getContentResolver().query(uri,
                    null, null, new String[]{
                            decode(new char[]{}, "")},
                    null);

            if (c == null) {
                available = false;
                return false;
            }

            ProtectRow r = readRow(c);
            // Available only when the first row's value equals the expected string; a null value
            // gives false.
            boolean match = decode(new char[]{}, "").equals(r.value);
            available = match;
            return match;
        } catch (Exception e) {
            available = false;
            return false;
        } finally {
            // Closes the cursor on every path, including after exceptions.
            if (c != null) {
                c.close();
            }
        }
    }

    /* ---- resolve one entry ---- */

    public final String resolve(Context ctx, ProtectEntry entry) {
        if (entry == null) {
            return null;
        }
        // `expiresAt` is compared as absolute epoch milliseconds: with an expiry of 5000 and a
        // clock of 4000, the cached value is returned and no query is made.
        if (entry.expiresAt > System.currentTimeMillis()) {
            return entry.cachedValue;
        }

        Cursor c = null;
        try {
            Uri uri = Uri.parse(
                    decode(new char[]{}, ""));
            c = ctx.getContentResolver().query(uri, null,
                    null, new String[]{entry.key}, null);

            // The entry is left unchanged, and availability is refreshed only if it has not been
            // probed yet.
            if (c == null) {
                queryAvailable(ctx, false);
                return null;
            }

            ProtectRow r = readRow(c);
            String value = r.value;
            // Fields are overwritten even when the value is null, so a null value is then served
            // from cache until its expiry passes.
            entry.cachedValue = value;
            entry.expiresAt = r.expiresAt;
            entry.code = r.code;

            if (r.code != 1000) {
                // ensure the change broadcast receiver is registered
                synchronized (this) {
                    if (resetReceiver == null) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(decode(new char[]{}, ""));

                        ProtectResetReceiver receiver = new ProtectResetReceiver();
                        resetReceiver = receiver;

                        // Before API 33 the permission-only overload is used; from API 33 a
                        // receiver for broadcasts from other apps must be registered with
                        // `RECEIVER_EXPORTED`.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            ctx.registerReceiver(receiver, filter,
                                    decode(new char[]{}, ""), null);
                        } else {
                            ctx.registerReceiver(receiver, filter, decode(new char[]{}, ""), null,
                                    Context.RECEIVER_EXPORTED);
                        }
                    }
                }

                // re-probe provider availability, forcing a refresh if it reports unavailable
                if (!queryAvailable(ctx, false)) {
                    queryAvailable(ctx, true);
                }
            }

            return value;
        } catch (Exception e) {
            // Any exception yields null, but the entry may already hold the new row by then.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
