/*
 * Resolves a class and a method name at run time, then builds a fresh instance through the class's
 * declared Context constructor. It calls the method with the same Context and casts the result to
 * String. Lookup failures, exceptions thrown inside the constructor or the method, and a
 * non-String result all end in the catch, and null is returned.
 */
package com.netease.htprotect.device;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 反射构造目标类，并反射调用其方法读取标识。
 */
public final class ReflectiveIdReader {

    public static String getId(Context context) {

        String id = null;
        try {
            String className = decryptDeviceString(new char[] {}, "");
            String methodName = decryptDeviceString(new char[] {}, "");
            // The one-argument Class.forName also initializes the class on its first load.
            Class<?> readerClass = Class.forName(className);
            // getDeclaredConstructor also finds non-public constructors, and setAccessible lets
            // newInstance call them.
            Constructor<?> constructor = readerClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);

            Method getId = readerClass.getDeclaredMethod(methodName, Context.class);
            getId.setAccessible(true);

            // Exceptions thrown inside the constructor or method arrive wrapped in
            // InvocationTargetException and are caught, so id stays null.
            id = (String) getId.invoke(constructor.newInstance(context), context);

        } catch (Exception e) {

        }
        return id;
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
                // This copy uses 195 and 61 as its two constants; the rest of the transform
                // matches the other readers.
                int offset = (masked + 195) & 0xFF;
                int shiftedHigh = (offset << 7) & 0xFF;
                int shiftedLow = (offset >> 1) & 0xFF;
                int folded = shiftedHigh ^ shiftedLow;
                int foldedMasked = (folded & 0xFF);
                int reduced = (foldedMasked - 61) & 0xFF;
                int rotatedHigh = (reduced << 5) & 0xFF;
                int rotatedLow = (reduced >> 3) & 0xFF;
                int rotatedBack = (rotatedHigh | rotatedLow) & 0xFF;
                src[i] = (char) ((rotatedBack ^ (key.charAt(i % keyLength) & 0xFF)) & 0xFF);
            }
        }
        return new String(src);
    }
}
