/*
 * Runs on DeviceSettings.EXECUTOR and repeats the provider-or-service lookup with the same choice
 * that getValueInternal makes; the returned Value is discarded and any Exception is swallowed.
 */
package com.netease.htprotect.device;

import android.content.Context;

final class PrefetchTask implements Runnable {
    final Context context;

    PrefetchTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            if (DeviceSettings.isProviderUsable(context)) {
                DeviceSettings.readFromProvider(context);
            } else {
                DeviceSettings.readFromService(context);
            }
        } catch (Exception ignore) {
        }
    }
}
