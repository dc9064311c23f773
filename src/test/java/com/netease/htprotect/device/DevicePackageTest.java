/*
 * Tests the device identifier readers under Robolectric. Each test fills the settings a reader
 * uses, or binds fake Binder services through the shadow application and package manager, and
 * checks what the reader returns. Readers that bind a service run through HostCalls.offMain or on
 * threads of their own, since they wait for the connection and some refuse the main thread. The
 * last test covers ProtectConfig's cached entry and the receiver that expires it.
 */
package com.netease.htprotect.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import io.dcloud.feature.uniapp.HostCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePackageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fills a zero-filled array with c, e.g. repeat('a', 3) is "aaa".
     */
    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }

    @Test
    public void romNameAnswersOffTheMainThreadAndRefusesOnIt() throws Exception {
        // resolved is a static flag in RomNameResolver; clearing it through reflection makes this
        // test independent of calls made earlier in the same process.
        Field resolved = RomNameResolver.class.getDeclaredField("resolved");
        resolved.setAccessible(true);
        resolved.set(null, false);
        // On the main thread getRomName throws IllegalArgumentException; off it the same call
        // answers an empty name under Robolectric.
        assertThrows(IllegalArgumentException.class, () -> RomNameResolver.getRomName(app));
        assertEquals("", HostCalls.offMain(() -> RomNameResolver.getRomName(app)));
    }

    @Test
    public void settingsReadersAnswerTheGlobalValue() {
        // One global setting serves all three readers, which all read it under the same key.
        Settings.Global.putString(app.getContentResolver(), "", "value-1");
        assertEquals("value-1", DeviceSettings.getValue(app));
        assertEquals("value-1", SettingsReader.getValue(app));
        assertEquals("value-1", SettingsOrServiceIdProvider.getSettingsOrServiceId(app));
    }

    @Test
    public void secureSettingsIdTakesOnlyThirtySixCharacters() {
        // Exactly 36 characters are accepted and 35 give null, so the reader checks the length and
        // not just presence.
        Settings.Secure.putString(app.getContentResolver(), "", repeat('a', 36));
        assertEquals(repeat('a', 36), SecureSettingsId.getId(app));
        Settings.Secure.putString(app.getContentResolver(), "", repeat('a', 35));
        assertNull(SecureSettingsId.getId(app));
    }

    @Test
    public void deviceIdProviderTakesOnlyThirtyTwoCharacters() {
        // 32 characters are accepted and 33 give null, so this reader checks for a different exact
        // length.
        Settings.Global.putString(app.getContentResolver(), "", repeat('b', 32));
        assertEquals(repeat('b', 32), DeviceIdProvider.getDeviceId(app));
        Settings.Global.putString(app.getContentResolver(), "", repeat('b', 33));
        assertNull(DeviceIdProvider.getDeviceId(app));
    }

    @Test
    public void boundServiceReaderAnswersWhatTheServiceReplies() throws Exception {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The fake checks the token, reads three strings in the order
                // SignatureQueryService writes them, and echoes the code with the first and third
                // strings, so the answer shows what was sent.
                data.enforceInterface("");
                String packageName = data.readString();
                data.readString();
                String type = data.readString();
                reply.writeNoException();
                reply.writeString("id-" + code + "-" + packageName + "-" + type);
                return true;
            }
        };
        Intent intent = new Intent().setComponent(new ComponentName("", "")).setAction("");
        // Binding to this intent connects to the fake binder instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("", ""), service);

        // On the test thread, which is the main thread, the reader answers null; off it, the
        // reader binds and answers "id-1-" + package + "-".
        assertNull(SignedServiceReader.readSignedService(app));
        assertEquals("id-1-" + app.getPackageName() + "-", HostCalls.offMain(() -> SignedServiceReader.readSignedService(app)));
    }

    @Test
    public void settingsReaderAsksTheServiceWhenTheSettingsAreEmpty() throws Exception {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                data.enforceInterface("");
                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken("");
                if (code == 1) {
                    answer.writeString("served-value");
                } else {
                    answer.writeInt(1);
                }
                data.readStrongBinder().transact(1, answer, null, 0);
                answer.recycle();
                reply.writeNoException();
                return true;
            }
        };
        PackageInfo host = new PackageInfo();
        host.packageName = "";
        // The host package is installed and its service made resolvable, so the reader gets as far
        // as binding.
        shadowOf(app.getPackageManager()).installPackage(host);
        Intent intent = new Intent("").setPackage("");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "";
        info.serviceInfo.name = "";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("", ""), service);

        // The settings are empty in this test, so the value can only come from the service's
        // callbacks.
        assertEquals("served-value", HostCalls.offMain(() -> SettingsReader.getValue(app)));
    }

    @Test
    public void boundServiceReadersGiveUpWhenTheServiceNeverConnects() throws Exception {
        PackageInfo host = new PackageInfo();
        host.packageName = "";
        // Only the host package is installed; nothing is registered to answer a bind, so no
        // connection ever arrives.
        shadowOf(app.getPackageManager()).installPackage(host);
        FutureTask<String> settings = new FutureTask<>(() -> DeviceSettings.getValue(app));
        FutureTask<String> intentService = new FutureTask<>(() -> IntentServiceIdProvider.getIntentServiceId(app));
        // Each reader gets its own thread, so both can wait out their time limits together; get
        // fails the test if either takes longer than five seconds.
        new Thread(settings).start();
        new Thread(intentService).start();

        assertNull(settings.get(5, TimeUnit.SECONDS));
        assertNull(intentService.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void protectConfigAnswersTheCachedEntryUntilTheReceiverResetsIt() {
        ProtectConfig config = ProtectConfig.getInstance();
        // An expiry one minute ahead makes resolve answer the cached value without reading the
        // provider.
        config.settingsEntry.cachedValue = "cached";
        config.settingsEntry.expiresAt = System.currentTimeMillis() + 60_000;
        assertEquals("cached", config.resolve(app, config.settingsEntry));

        // The receiver sets the entry's expiry to 0; after that resolve stops using the cache and,
        // with the provider empty, answers null.
        new ProtectResetReceiver().onReceive(app, new Intent().putExtra("", ""));
        assertEquals(0L, config.settingsEntry.expiresAt);
        assertNull(config.resolve(app, config.settingsEntry));
    }
}
