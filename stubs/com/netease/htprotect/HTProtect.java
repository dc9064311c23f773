// Plain stand-in for the protection SDK: the protection engine is not rebuilt. It checks its
// settings, keeps the role, builds tokens from the product, business id, role and device id, and
// enciphers secure-communication data with AES keyed from the game key.
package com.netease.htprotect;

import android.content.Context;
import android.text.TextUtils;

import com.netease.htprotect.callback.GetTokenCallback;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.device.RomNameResolver;
import com.netease.htprotect.result.AntiCheatResult;
import com.netease.htprotect.result.SafeCommResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HTProtect {
    public static final int OK = 200;
    public static final int ERROR_PRODUCT_ID = 401;
    public static final int ERROR_GAME_KEY = 402;
    public static final int ERROR_NOT_INITIALIZED = 403;
    public static final int ERROR_DECIPHER = 404;

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile Context context;
    private static volatile String productId;
    private static volatile SecretKeySpec key;
    private static volatile String roleId = "";

    private HTProtect() {
    }

    /** A failed init leaves the SDK uninitialized. */
    public static void init(Context ctx, String product, HTPCallback callback, HTProtectConfig config) {
        int code = TextUtils.isEmpty(product) ? ERROR_PRODUCT_ID
                : config == null || TextUtils.isEmpty(config.gameKey) ? ERROR_GAME_KEY : OK;
        context = ctx.getApplicationContext();
        productId = product;
        key = code == OK ? keyOf(config.gameKey) : null;
        callback.onReceive(code, code == OK ? "init success: " + product
                : code == ERROR_PRODUCT_ID ? "productId is empty" : "gameKey is empty");
    }

    public static int setRoleInfo(String businessId, String role, String roleName, String roleAccount,
                                  String roleServer, int serverId, String gameJson) {
        if (key == null) {
            return ERROR_NOT_INITIALIZED;
        }
        roleId = role;
        return OK;
    }

    public static void logOut() {
        roleId = "";
    }

    /** Reads the device id, so it must not run on the main thread. */
    public static AntiCheatResult getToken(int timeout, String businessId) {
        // The timeout is ignored, and the token is only the Base64 of product, business id, role
        // and device id joined by colons; the real SDK returns an opaque token produced by its
        // anti-cheat service.
        AntiCheatResult result = new AntiCheatResult();
        result.businessId = businessId;
        if (key == null) {
            result.code = ERROR_NOT_INITIALIZED;
            result.codeStr = "not initialized";
            return result;
        }
        String deviceId = RomNameResolver.getRomName(context);
        String plain = productId + ":" + businessId + ":" + roleId + ":" + deviceId;
        result.code = OK;
        result.codeStr = "ok";
        result.token = Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        return result;
    }

    public static void getTokenAsync(int timeout, String businessId, GetTokenCallback callback) {
        new Thread(() -> callback.onResult(getToken(timeout, businessId)), "HTProtect-token").start();
    }

    public static String ioctl(int request, String data) {
        if (key == null) {
            return String.valueOf(ERROR_NOT_INITIALIZED);
        }
        return "request=" + request + ";data=" + data + ";product=" + productId + ";role=" + roleId;
    }

    public static SafeCommResult safeCommToServerV30(int version, int alg, byte[] input, boolean crucial) {
        SafeCommResult result = new SafeCommResult();
        if (key == null) {
            result.ret = ERROR_NOT_INITIALIZED;
            return result;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(input);
            result.encResult = Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
            result.ret = OK;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public static SafeCommResult safeCommFromServer(int alg, int timeout, String input) {
        SafeCommResult result = new SafeCommResult();
        if (key == null) {
            result.ret = ERROR_NOT_INITIALIZED;
            return result;
        }
        try {
            byte[] all = Base64.getDecoder().decode(input);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
            result.decResult = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            result.ret = OK;
        } catch (Exception e) {
            result.ret = ERROR_DECIPHER;
        }
        return result;
    }

    private static SecretKeySpec keyOf(String gameKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(gameKey.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
