/*
 * Reads one string from Settings.Secure through the context's ContentResolver, decoding the
 * setting name from a four-char array on each call. It returns null when the setting is unset or
 * when the lookup throws.
 */
package com.netease.htprotect.device;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads identifier from Settings.Secure
 *
 */
public final class SecureSettingReader {

    public static String readSecureSetting(Context context) {
        // Starts as null so an exception before the assignment leaves the result null.
        String value = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            value = Settings.Secure.getString(resolver,
                    decodeChars(new char[]{(char) 0xfe, (char) 0xfa, (char) 0x8, (char) 0xb2},
                                        ""));
        } catch (Exception ignored) {
        }
        return value;
    }

    // Decodes an obfuscated string with the given key.
    private static String decodeChars(char[] chars, String key) {
        // Same in-place transform as PackageUtils.decodeChars, using this class's own constants.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > 0xff) {
                chars[i] = (char) ((chars[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                chars[i] = (char) (((((((((chars[i] << 7) | (chars[i] >> 1)) & 0xff) + i) & 0xff) ^ i) & 0xff) + 134) & 0xff);
                chars[i] = (char) (((((((chars[i] << 7) & 0xff) ^ ((chars[i] >> 1) & 0xff)) & 0xff) - 122) & 0xff));
                chars[i] = (char) (((((((chars[i] << 5)&0xff) | (chars[i] >> 3)) & 0xff) ^ key.charAt(i % keyLength))& 0xff));
            }
        }
        return new String(chars);
    }

}
