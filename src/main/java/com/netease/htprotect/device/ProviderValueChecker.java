/*
 * Fetches a value through PackageUtils.invokeReflective, but only after a specific content
 * provider authority resolves on the device; without that provider it returns null without making
 * the reflective call.
 */
package com.netease.htprotect.device;

import android.content.Context;

/**
 * Reads a value by reflection once a content provider is present.
 *
 */
public final class ProviderValueChecker {

    public static String readProviderValue(Context context) {

        if (!PackageUtils.hasProvider(context,
                decodeChars(new char[]{},
                                        ""))) {
            return null;
        }

        // From here the result is null only if the reflected method itself returns null, since
        // invokeReflective falls back to the supplied default on any failure.
        return PackageUtils.invokeReflective(
                decodeChars(new char[]{},
                                            ""), "");

    }

    // Decodes an obfuscated string with the given key.
    private static String decodeChars(char[] chars, String key) {
        // Same in-place transform as PackageUtils.decodeChars, using this class's own constants.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > 0xff) {
                chars[i] = (char) ((chars[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                chars[i] = (char) (((((((((chars[i] << 7) | (chars[i] >> 1)) & 0xff) + i) & 0xff) ^ i) & 0xff) + 246) & 0xff);
                chars[i] = (char) (((((((chars[i] << 7) & 0xff) ^ ((chars[i] >> 1) & 0xff)) & 0xff) - 10) & 0xff));
                chars[i] = (char) (((((((chars[i] << 5)&0xff) | (chars[i] >> 3)) & 0xff) ^ key.charAt(i % keyLength))& 0xff));
            }
        }
        return new String(chars);
    }


}
