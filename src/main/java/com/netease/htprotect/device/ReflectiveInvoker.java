package com.netease.htprotect.device;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Loads an identifier by reflectively instantiating a class and invoking
 * one of its methods that takes a Context.
 *
 * On failure, returns null instead of throwing.
 */
public final class ReflectiveInvoker {

    /**
     * Invokes client class reflectively to retrieve device identifier.
     *
     * @param ctx calling context
     * @return identifier string, or null on failure
     */
    public static String load(Context ctx) {
        try {
            Class<?> cls = Class.forName(
                    decode(new char[]{}, ""));
            Object instance = cls.newInstance();

            Method m = cls.getMethod(
                    decode(new char[]{}, ""), Context.class);
            return (String) m.invoke(instance, ctx);
        } catch (Exception ignored) {
            return null;
        }
    }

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
            int v0 = ((enc << 7) | (step >> 1)) & 255;
            int v1 = v0 + i & 255;
            int v2 = v1 ^ i;
            int v3 = v2 & 255;
            int v4 = v3 + 207;
            int v5 = v4 & 255;
            int shiftL = (v5 << 7) & 255;
            int shiftR = (v5 >> 1) & 255;
            int x = shiftL ^ shiftR;
            int mask = x & 255;
            int v6 = mask - 49;
            int enc2 = v6 & 255;
            int c2 = enc2;
            int r0 = ((c2 << 5) | (c2 >> 3)) & 255;
            int c3 = i % klen;
            int k0 = key.charAt(c3) & 255;
            int r1 = r0 ^ k0;
            int r2 = r1 & 255;
            _buf[i] = (char) (r2 & 255);
        }
        return new String(_buf);
    }
}
