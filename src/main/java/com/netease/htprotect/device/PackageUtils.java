/*
 * Static helpers used by the identifier readers in this package: presence checks for packages,
 * providers and files that turn any failure into false, a reflective string lookup with a
 * fallback, and a hex digest of an installed package's first signing certificate. The provider and
 * service readers run these checks before querying or binding, so a missing component ends their
 * work early with null. digestAlgorithm is set once at class initialization and shared by every
 * hash.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class PackageUtils {

    /**
     * Decoded once when the class loads and used as the MessageDigest algorithm name; if the
     * platform rejects it, every getSignatureHash call returns null.
     */
    private static final String digestAlgorithm = decodeChars(new char[]{},
                                                                            "");

    /**
     * A null argument does nothing, and exceptions from close() are swallowed so cleanup never
     * masks the caller's own result.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }


    /**
     * getPackageInfo reports an absent package by throwing, which this method turns into false.
     */
    public static boolean hasPackage(Context context, String packageName) {
        try {
            if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * A null path throws inside the try and so reads as false.
     */
    public static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Exception ignored) {

        }
        return false;
    }


    /**
     * True only when the package manager resolves a provider for this authority.
     */
    public static boolean hasProvider(Context context, String authority) {
        try {
            if (context.getPackageManager().resolveContentProvider(authority, 0) != null) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }


    // Calls a static two-string method found by reflection; falls back to defaultValue on failure.
    public static String invokeReflective(String name, String defaultValue) {
        // The class and method names are decoded on every call, and the method must be static
        // because invoke ignores the receiver for static methods. A missing class or method, a
        // throwing target or a non-String result all reach the catch and return defaultValue,
        // while a null result is passed through.
        try {
            Class<?> clazz = Class.forName(decodeChars(new char[]{}, ""));
            Method method = clazz.getMethod(
                    decodeChars(new char[]{}, ""),
                            String.class, String.class);
            return (String) method.invoke(clazz, name, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }


    /**
     * Only the first signature is hashed; null when the package is unknown or reports no
     * signatures.
     */
    public static String getSignatureHash(Context context, String packageName) {
        Signature[] signatures = getSignatures(context, packageName);
        if (signatures != null && signatures.length > 0) {
            return digestSignature(signatures[0]);
        }
        return null;
    }

    private static Signature[] getSignatures(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
        } catch (Exception ignored) {

        }
        return null;
    }

    private static String digestSignature(Signature signature) {

        byte[] bytes = signature.toByteArray();
        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            byte[] digestBytes = md.digest(bytes);
            StringBuilder sb = new StringBuilder();
            // OR-ing 0x100 forces three hex digits so substring(1, 3) keeps a zero-padded pair:
            // byte 0x0a gives 0x10a, "10a", then "0a"; byte -1 gives 0x1ff, "1ff", then "ff".
            for (byte b : digestBytes) {
                sb.append(Integer.toHexString(
                        (b & 0xff) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception ignored) {
        }
        return null;
    }

    // Decodes an obfuscated string with the given key.
    private static String decodeChars(char[] chars, String key) {
        // Rewrites the array in place and returns it as a String. Chars above 0xff are XORed with
        // the low byte of the key char at i modulo the key length, and all other chars go through
        // three masked byte rounds of rotation, index-dependent add and XOR, ending with an XOR
        // against the key char. Because the key is indexed with i % keyLength, it must be
        // non-empty whenever chars is.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > 0xff) {
                chars[i] = (char) ((chars[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                chars[i] = (char) (((((((((chars[i] << 7) | (chars[i] >> 1)) & 0xff) + i) & 0xff) ^ i) & 0xff) + 160) & 0xff);
                chars[i] = (char) (((((((chars[i] << 7) & 0xff) ^ ((chars[i] >> 1) & 0xff)) & 0xff) - 96) & 0xff));
                chars[i] = (char) (((((((chars[i] << 5)&0xff) | (chars[i] >> 3)) & 0xff) ^ key.charAt(i % keyLength))& 0xff));
            }
        }
        return new String(chars);
    }

}
