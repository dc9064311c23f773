package com.netease.htprotect.device;

/**
 * One row that ProtectConfig reads from the provider's cursor.
 */
final class ProtectRow {
    /**
     * One cursor row's value, code and expiry, without the entry's key.
     */
    String value;
    int code;
    long expiresAt;
}
