/*
 * Reads an identifier from a ContentProvider, but only after a reflective PackageUtils lookup
 * returns a value equal to one expected string. The provider is queried, and the named column of
 * the first row is read. A non-empty value is returned and any other outcome gives null.
 * closeQuietly is called on the cursor on each path before returning.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 通过 ContentProvider 读取标识
 */
public final class ProviderIdReader {

    public static String getId(Context context) {
        String brand = PackageUtils.invokeReflective(decryptDeviceString(new char[] {}, ""),
                decryptDeviceString(new char[] {}, ""));
        // equals is called on the expected string, so a null brand fails the check instead of
        // throwing.
        if (!decryptDeviceString(new char[] {}, "").equals(brand)) {
            return null;
        }
        Cursor c = null;
        try {
            String id;
            Uri contentUri = Uri.parse(decryptDeviceString(new char[] {}, ""));
            // Null projection, selection and sort order ask for all columns and rows; only the
            // first row is read.
            c = context.getContentResolver().query(contentUri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent;
                // the catch closes the cursor and the method returns null.
                id = c.getString(c.getColumnIndexOrThrow(decryptDeviceString(new char[] {}, "")));
                // The cursor is closed before the emptiness check, so both the return and the
                // fall-through leave it closed.
                PackageUtils.closeQuietly(c);
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            } else {
                PackageUtils.closeQuietly(c);
            }
        } catch (Exception e) {
            PackageUtils.closeQuietly(c);
        }
        return null;
    }

    // 解密混淆后的字符串
    private static String decryptDeviceString(char[] src, String key) {
        int keyLength = key.length();
        for (int i = 0; i < src.length; i++) {
            char ch = src[i];
            if (ch > 255) {
                src[i] = (char) ((ch ^ ((key.charAt(i % keyLength) & 0xFF) & 0xFFFF)) & 0xFFFF);
            } else {
                int rotated = (((ch << 7) | (ch >> 1)) & 0xFF);
                int added = (rotated + i) & 0xFF;
                int mixed = added ^ i;
                int masked = (mixed & 0xFF);
                // This copy uses 26 and 230 as its two constants; the rest of the transform
                // matches the other readers.
                int offset = (masked + 26) & 0xFF;
                int shiftedHigh = (offset << 7) & 0xFF;
                int shiftedLow = (offset >> 1) & 0xFF;
                int folded = shiftedHigh ^ shiftedLow;
                int foldedMasked = (folded & 0xFF);
                int reduced = (foldedMasked - 230) & 0xFF;
                int rotatedHigh = (reduced << 5) & 0xFF;
                int rotatedLow = (reduced >> 3) & 0xFF;
                int rotatedBack = (rotatedHigh | rotatedLow) & 0xFF;
                src[i] = (char) ((rotatedBack ^ (key.charAt(i % keyLength) & 0xFF)) & 0xFF);
            }
        }
        return new String(src);
    }
}
