/*
 * Reads one named Settings.Secure entry and returns it only when it is non-empty, exactly 36
 * characters long and unequal to one rejected value. Otherwise, or on any exception, it returns
 * null.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 从 Settings.Secure 读取长度为 36 的标识
 */
public final class SecureSettingsId {

    public static String getId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), decryptDeviceString(new char[] {}, ""));
            // isEmpty runs first, so a null from getString never reaches length(); the rejected
            // value only matters if it is also 36 characters long.
            if (!TextUtils.isEmpty(id)
                    && id.length() == 36
                    && !decryptDeviceString(new char[] {}, "").equals(id)) {
                return id;
            }
        } catch (Exception e) {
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
                // This copy uses 18 and 238 as its two constants; the rest of the transform
                // matches the other readers.
                int offset = (masked + 18) & 0xFF;
                int shiftedHigh = (offset << 7) & 0xFF;
                int shiftedLow = (offset >> 1) & 0xFF;
                int folded = shiftedHigh ^ shiftedLow;
                int foldedMasked = (folded & 0xFF);
                int reduced = (foldedMasked - 238) & 0xFF;
                int rotatedHigh = (reduced << 5) & 0xFF;
                int rotatedLow = (reduced >> 3) & 0xFF;
                int rotatedBack = (rotatedHigh | rotatedLow) & 0xFF;
                src[i] = (char) ((rotatedBack ^ (key.charAt(i % keyLength) & 0xFF)) & 0xFF);
            }
        }
        return new String(src);
    }

}
