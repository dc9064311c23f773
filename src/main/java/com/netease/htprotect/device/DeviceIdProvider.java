/*
 * Returns a 32-character device identifier, or null. It first reads it from a global system
 * setting. If that fails, it reads it reflectively from a system service. Each setting, service
 * and method name comes from decode.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 从系统设置或系统服务获取32位设备标识
 */
public final class DeviceIdProvider {
    public static String getDeviceId(Context context) {
        try {
            String deviceId = Settings.Global.getString(context.getContentResolver(), decode(new char[]{}, ""));
            // Only a non-empty value of exactly 32 characters is accepted here. Anything else
            // falls through to the system service.
            if (!TextUtils.isEmpty(deviceId) && deviceId.length() == 32) {
                return deviceId;
            }
            Object obj = context.getSystemService(decode(new char[]{}, ""));
            if (obj == null) {
                return null;
            }
            // getDeclaredMethod finds only methods declared on the service's runtime class, not
            // inherited ones. A missing method, a failed invoke or a non-String result all end in
            // the catch and return null.
            deviceId = (String) obj.getClass().getDeclaredMethod(decode(new char[]{}, "")).invoke(obj);
            return (deviceId == null || deviceId.length() != 32) ? null : deviceId;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(char[] cArr, String str)
    {
        int length = str.length();
        for(int i = 0; i < cArr.length; i++)
        {
            char c = cArr[i];
            if(c > 255)
            {
                cArr[i] = (char)((c ^ (str.charAt(i % length) & 255)) & 65535);
            }
            else
            {
                // The offsets 253 and 3 differ from the other classes' decode copies, so the same
                // input decodes differently here.
                int rotated = ((((((((c << 7) | (c >> 1)) & 255) + i) & 255) ^ i) & 255) + 253) & 255;
                int mixed = (((((rotated << 7) & 255) ^ ((rotated >> 1) & 255)) & 255) - 3) & 255;
                cArr[i] = (char)((((((mixed << 5) & 255) | ((mixed >> 3) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }
}
