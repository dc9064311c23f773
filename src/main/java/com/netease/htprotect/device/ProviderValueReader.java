/*
 * Queries a content provider through ContentResolver and ContentProviderClient.call, then reads an
 * identifier out of the returned Bundle. The provider URI, the method name and both bundle keys
 * are decoded at call time. The status int in the bundle must be zero before the string is read;
 * any other status, a missing provider, a null bundle or an exception yields null.
 */
package com.netease.htprotect.device;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Reads identifier from ContentProvider
 *
 */
public final class ProviderValueReader {

    public static String queryProvider(Context context) {
        Uri uri = Uri.parse(
                decodeChars(new char[]{},
                                                ""));
        ContentProviderClient client = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Null when no provider matches the URI, in which case the method falls through to
            // return null.
            client = resolver.acquireContentProviderClient(uri);
            if (client != null) {
                Bundle bundle = client.call(
                        decodeChars(new char[]{},
                                                        ""), null, null);

                // The client is released right after the call, before the bundle is inspected.
                client.close();

                if (bundle != null) {
                    // A missing status key reads as -1, which is treated like any other non-zero
                    // failure code.
                    int code = bundle.getInt(
                            decodeChars(new char[]{},
                                                    ""),
                            -1);

                    if (code == 0) {
                        return bundle.getString(
                                decodeChars(new char[]{},
                                                            ""));
                    }
                }
            }
        } catch (Exception ignored) {
            // Releases the client on the failure path so the provider connection is not kept.
            if (client != null) {
                client.close();
            }
        }
        return null;
    }

    // Decodes an obfuscated string with the given key.
    private static String decodeChars(char[] chars, String key) {
        // Same in-place transform as PackageUtils.decodeChars, using this class's own constants.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > 0xff) {
                chars[i] = (char) ((chars[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                chars[i] = (char) (((((((((chars[i] << 7) | (chars[i] >> 1)) & 0xff) + i) & 0xff) ^ i) & 0xff) + 91) & 0xff);
                chars[i] = (char) (((((((chars[i] << 7) & 0xff) ^ ((chars[i] >> 1) & 0xff)) & 0xff) - 165) & 0xff));
                chars[i] = (char) (((((((chars[i] << 5)&0xff) | (chars[i] >> 3)) & 0xff) ^ key.charAt(i % keyLength))& 0xff));
            }
        }
        return new String(chars);
    }


}
