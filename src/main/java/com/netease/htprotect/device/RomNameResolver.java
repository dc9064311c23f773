/*
 * Works out one device identifier string per process by probing the device and caching the first
 * result. getRomName reads build fields captured at class load, vendor-name matches, reflective
 * property lookups, file and package checks, and it passes the Context to one of many reader
 * classes picked by a deep condition chain. decodeString turns each char-array literal into the
 * text that these checks compare against. The result and a resolved flag are volatile statics set
 * under a lock, so later calls on any thread get the same value without probing again. The first
 * call must come from a non-main thread.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

public final class RomNameResolver {

    /**
     * Build fields are read once when the class is initialised, and the constants never change
     * afterwards.
     */
    private static final boolean sdk29OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    private static final boolean sdk28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    private static final boolean sdk26OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private static final int sdkInt = Build.VERSION.SDK_INT;
    private static final String manufacturer = Build.MANUFACTURER;
    private static final String brand = Build.BRAND;
    private static final String product = Build.PRODUCT;

    /**
     * Set only after cachedRomName has been written. Because both fields are volatile, a reader
     * that sees true also sees the final name.
     */
    private static volatile boolean resolved = false;

    private static volatile String cachedRomName = null;

    /**
     * Resolves the value once per process and caches it; must not be called on the main thread.
     */
    public static String getRomName(Context context) {
        // Fast path with no lock. After the first full resolution, even main-thread callers just
        // get the cached value.
        if (resolved) {
            return cachedRomName;
        }
        // Double-checked locking on the PackageUtils class object. It stops two threads from
        // probing at the same time, and it also contends with any other code that synchronizes on
        // that class.
        synchronized (PackageUtils.class) {
            if (!resolved) {
                // The main-thread ban is checked only while nothing is resolved yet. Calling from
                // the main thread before resolution throws instead of blocking it with the binder
                // and provider work below.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalArgumentException(decodeString(new char[]{}, ""));
                }
                String romName = decodeString(new char[]{}, "");
                // When this file exists, the provider is read only on API 31 (S) and above. On
                // older releases the decoded default is kept, and no other branch is tried.
                if (PackageUtils.fileExists(decodeString(new char[]{}, ""))) {
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        romName = ProviderValueChecker.readProviderValue(context);
                    }
                } else if (!TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))) {
                    // The guard reads a property whose name comes from decodeString, but the value
                    // is fetched with a name from DeviceSettings.decodeChars.
                    romName = PackageUtils.invokeReflective(DeviceSettings.decodeChars(new char[]{}, ""), "");
                } else if (matchesVendor(decodeString(new char[]{}, "")) && sdk29OrLater) {
                    // A vendor match alone is not enough. Every reader branch gated by
                    // sdk29OrLater falls through to later checks below API 29.
                    romName = BoundServiceIdProvider.getBoundServiceId(context);
                } else if (!matchesVendor(decodeString(new char[]{}, ""))
                        && TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), "")) || sdkInt < Build.VERSION_CODES.R
                        || hasSystemPropertyAlt()) {
                    // Each nested level works as an exclusion: when its test fails, that level's
                    // else branch supplies the reader. So the first false test, from the outside
                    // in, decides which source is used.
                    if (!matchesVendor(decodeString(new char[]{}, ""))
                            && !matchesVendor(decodeString(new char[]{}, ""))
                            && !hasSystemPropertyAlt()
                            && TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))) {
                        if (!matchesVendor(decodeString(new char[]{}, ""))
                                && !matchesVendor(decodeString(new char[]{}, ""))
                                && !matchesVendor(decodeString(new char[]{}, ""))
                                || !sdk29OrLater) {
                            if (!matchesVendor(decodeString(new char[]{}, ""))
                                    && !matchesVendor(decodeString(new char[]{}, ""))
                                    && !Build.DISPLAY.toUpperCase().contains(decodeString(new char[]{}, ""))
                                    || !sdk29OrLater) {
                                // Inside the innermost chain, the tests run in order, and only the
                                // first one that matches assigns romName.
                                if (matchesVendor(decodeString(new char[]{}, "")) && sdk29OrLater) {
                                    romName = ProviderValueReader.queryProvider(context);
                                } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                        && !matchesVendor(decodeString(new char[]{}, ""))
                                        && !matchesVendor(decodeString(new char[]{}, ""))
                                        && !product.toUpperCase().startsWith(decodeString(new char[]{}, ""))
                                        && TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))
                                        || sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                                    if (matchesVendor(decodeString(new char[]{}, "")) && sdk29OrLater) {
                                        romName = ServiceIdReaderAlt.readIdFromServiceAlt(context);
                                    } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                            && TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))
                                            || !sdk26OrLater) {
                                        if (!matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))
                                                || sdkInt < Build.VERSION_CODES.M) {
                                            // If none of the remaining tests match, romName keeps
                                            // its decoded default and the fallback below handles
                                            // it.
                                            if (matchesVendor(decodeString(new char[]{}, "")) && sdk29OrLater) {
                                                romName = ReflectiveIdReader.getId(context);
                                            } else if (!TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), "")) && sdk29OrLater) {
                                                romName = BinderDeviceId.getId(context);
                                            } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                                    && !matchesVendor(decodeString(new char[]{}, ""))
                                                    || !sdk29OrLater) {
                                                if (matchesVendor(decodeString(new char[]{}, "")) && sdk29OrLater) {
                                                    romName = DeviceIdProvider.getDeviceId(context);
                                                } else if (matchesVendor(decodeString(new char[]{}, "")) && sdk29OrLater) {
                                                    romName = SettingsOrServiceIdProvider.getSettingsOrServiceId(context);
                                                } else {
                                                    String propValue = PackageUtils.invokeReflective(decodeString(new char[]{}, ""), "");
                                                    // The property must be non-empty, must equal the
                                                    // decoded text ignoring case, and the device must be
                                                    // on API 29 or later.
                                                    if (!TextUtils.isEmpty(propValue) && propValue.equalsIgnoreCase(decodeString(new char[]{}, "")) && sdk29OrLater) {
                                                        romName = ProviderIdReader.getId(context);
                                                    } else if (TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))
                                                            && !matchesVendor(decodeString(new char[]{}, ""))
                                                            || sdkInt < Build.VERSION_CODES.S_V2) {
                                                        // KeyguardIdReader needs API 23 (M) or later. If the
                                                        // property does not contain the expected text,
                                                        // nothing is assigned.
                                                        if (PackageUtils.invokeReflective(decodeString(new char[]{}, ""), "").contains(decodeString(new char[]{}, "")) && sdkInt >= Build.VERSION_CODES.M) {
                                                            romName = KeyguardIdReader.getId(context);
                                                        }
                                                    } else {
                                                        romName = SecureSettingReader.readSecureSetting(context);
                                                    }
                                                }
                                            } else {
                                                romName = ReflectiveInvoker.load(context);
                                            }
                                        } else {
                                            romName = DeviceSettings.getValue(context);
                                        }
                                    } else {
                                        romName = ServiceIdReader.readIdFromService(context);
                                    }
                                } else if (!PackageUtils.hasPackage(context, SignedServiceReader.decodeChars(new char[]{}, ""))
                                        && !PackageUtils.hasPackage(context, SignedServiceReader.decodeChars(new char[]{}, ""))) {
                                    if (PackageUtils.hasPackage(context, SignedServiceReaderAlt.decodeChars(new char[]{}, ""))) {
                                        romName = SignedServiceReaderAlt.readSignedServiceAlt(context);
                                    }
                                } else {
                                    romName = SignedServiceReader.readSignedService(context);
                                }
                            } else {
                                // Uses the ProtectConfig singleton and its settingsEntry to
                                // resolve the value.
                                ProtectConfig config = ProtectConfig.getInstance();
                                romName = config.resolve(context, config.settingsEntry);
                            }
                        } else {
                            romName = IntentServiceIdProvider.getIntentServiceId(context);
                        }
                    } else {
                        romName = SecureSettingsId.getId(context);
                    }
                } else {
                    romName = SettingsReader.getValue(context);
                }

                // An empty or null result from any reader is replaced by a decoded fallback.
                // Either way resolved becomes true, so a failed lookup is cached and never retried
                // in this process.
                if (TextUtils.isEmpty(romName)) {
                    cachedRomName = decodeString(new char[]{}, "");
                } else {
                    cachedRomName = romName;
                }
                resolved = true;
            }
        }
        return cachedRomName;
    }

    /**
     * Decodes an obfuscated string in place using the given key.
     */
    private static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];

            // Chars above one byte skip the byte pipeline. Because & binds tighter than ^, the
            // char is XORed with the key char's low byte, which keeps its high byte. Adding zero
            // and masking with 0xFFFF keep it a valid char.
            if (c > 255) {
                chars[i] = (char) (((c ^ 0xFF & key.charAt(i % keyLen)) + 0x0000) & 0xFFFF);
                continue;
            }

            // For byte values, (c << 7) | (c >> 1) masked to 8 bits is a rotate right by one; for
            // example, 3 becomes 0x81. The index is then added modulo 256. By precedence, the
            // masked sum is XORed with i.
            int stage1 = ((((c << 7) | (c >> 1)) & 0xFF) + i) & 0xFF ^ i;
            // Masking again is needed because i can exceed 255, and the XOR would then set bits
            // above the byte.
            stage1 &= 0xFF;
            stage1 += 0x61;
            stage1 &= 0xFF;

            // The two parts cover bit 7 and bits 0–6, so they never overlap and the XOR acts as
            // another rotate right by one.
            int stage2 = (((stage1 << 7) & 0xFF) ^ ((stage1 >> 1) & 0xFF)) & 0xFF;
            // Subtracting can go negative; the mask brings the value back into 0–255 modulo 256.
            stage2 -= 0x9F;
            stage2 &= 0xFF;
            // Shifting left 5 and right 3 within 8 bits is a rotate left by five, the same as a
            // rotate right by three.
            stage2 = (((stage2 << 5) & 0xFF) | ((stage2 >> 3) & 0xFF)) & 0xFF;

            // & binds before ^, so only the key char's low byte is mixed in.
            int stage3 = stage2 ^ key.charAt(i % keyLen) & 0xFF;
            chars[i] = (char) (stage3 & 0xFF);
        }
        return new String(chars);
    }

    private static boolean isTargetVendor() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * Null or empty candidates never match. Otherwise the text must equal Build.MANUFACTURER or
     * Build.BRAND, ignoring case.
     */
    private static boolean matchesVendor(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        return s.equalsIgnoreCase(manufacturer) || s.equalsIgnoreCase(brand);
    }

    private static boolean isVendorTypeA() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * True on a match with either decoded vendor name, or when the upper-cased Build.DISPLAY
     * contains the decoded marker.
     */
    private static boolean isVendorTypeB() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || Build.DISPLAY.toUpperCase().contains(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeC() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeD() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeE() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeF() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * A vendor match, or any non-empty value for the decoded property, is enough.
     */
    private static boolean isVendorTypeG() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasSystemProperty() {
        return !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasSystemPropertyAlt() {
        return !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorTypeH() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeI() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || product.toUpperCase().startsWith(decodeString(new char[]{}, ""))
                || !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorTypeJ() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasSystemPropertyB() {
        return !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorTypeK() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorTypeL() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean hasSystemPropertyC() {
        return !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean containsSystemProperty() {
        // The property value goes straight into contains with no emptiness check, unlike the other
        // property helpers.
        return PackageUtils.invokeReflective(decodeString(new char[]{}, ""), "")
                .contains(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeM() {
        return !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""))
                || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorTypeN() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * Both conditions must hold: the property is non-empty, and it equals the decoded text
     * ignoring case.
     */
    private static boolean systemPropertyEqualsIgnoreCase() {
        String propValue = PackageUtils.invokeReflective(decodeString(new char[]{}, ""), "");
        return !TextUtils.isEmpty(propValue) && propValue.equalsIgnoreCase(decodeString(new char[]{}, ""));
    }

    private static boolean hasSystemPropertyD() {
        return !TextUtils.isEmpty(PackageUtils.invokeReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean readSystemProperty() {
        // Despite its name, this returns whether the decoded file path exists, through
        // PackageUtils.fileExists.
        return PackageUtils.fileExists(decodeString(new char[]{}, ""));
    }
}
