/*
 * A broadcast receiver that zeroes the expiresAt of one named entry in the shared ProtectConfig
 * instance. It first checks that the broadcast targets this app's package. Field and entry names
 * are produced by decode. Other entries and all other state stay unchanged.
 */
package com.netease.htprotect.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 接收广播，校验包名后将指定条目的时间戳清零
 */
public final class ProtectResetReceiver extends BroadcastReceiver
{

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
                // The offsets 103 and 153 make this decode differ from the copies in the provider
                // classes.
                int rotated = ((((((((c << 7) | (c >> 1)) & 255) + i) & 255) ^ i) & 255) + 103) & 255;
                int mixed = (((((rotated << 7) & 255) ^ ((rotated >> 1) & 255)) & 255) - 153) & 255;
                cArr[i] = (char)((((((mixed << 5) & 255) | ((mixed >> 3) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // A null context or intent ends the call without any change.
        if(context != null)
        {
            if (intent != null)
            {
                // The integer extra defaults to 0 when absent. Any type other than 1 or 2 leaves
                // isAllow true, so the reset goes ahead without a package check.
                int type = intent.getIntExtra(decode(new char[]{}, ""), 0);
                boolean isAllow = true;
                if(type == 1)
                {
                    // Type 1 requires a single string extra equal to this app's package name. A
                    // missing extra fails, because getPackageName is compared against null.
                    isAllow = TextUtils.equals(intent.getStringExtra(decode(new char[]{}, "")), context.getPackageName());
                } else if (type == 2) {
                    ArrayList<String> allowed = intent.getStringArrayListExtra(decode(new char[]{}, ""));
                    // Type 2 requires a string list extra that contains this package name. A
                    // missing list rejects the broadcast.
                    isAllow = allowed != null && allowed.contains(context.getPackageName());
                }
                if (!isAllow) {
                    return;
                }

                ProtectEntry entry;
                String entryName = intent.getStringExtra(decode(new char[]{}, ""));
                ProtectConfig config = ProtectConfig.getInstance();
                // Each comparison decodes its own name. equals on a decoded string gives false for
                // a null entryName, so an absent extra picks no entry.
                if (decode(new char[]{}, "").equals(entryName)) {
                    entry = config.settingsEntry;
                } else if (decode(new char[]{}, "").equals(entryName)) {
                    entry = config.bindEntry;
                } else if (decode(new char[]{}, "").equals(entryName)) {
                    entry = config.intentEntry;
                } else if (decode(new char[]{}, "").equals(entryName)) {
                    entry = config.deviceEntry;
                } else {
                    entry = null;
                }
                // An unknown entry name leaves entry null, and the receiver changes nothing.
                if (entry != null) {
                    entry.expiresAt = 0L;
                }
            }
        }
    }
}
