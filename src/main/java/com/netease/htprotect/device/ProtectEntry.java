package com.netease.htprotect.device;

/**
 * One value that ProtectConfig reads from the provider under key and caches until expiresAt.
 */
public final class ProtectEntry {
    public final String key;
    public String cachedValue;
    /**
     * Wall-clock milliseconds compared with System.currentTimeMillis; a reset sets it to 0.
     */
    public long expiresAt;
    public int code;

    public ProtectEntry(String key) {
        this.key = key;
    }
}
