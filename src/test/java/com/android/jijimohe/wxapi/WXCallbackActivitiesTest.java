/*
 * Checks the two wxapi callback activities through one helper. Each must be declared exported with
 * the DCloud translucent theme in the manifest, and must finish itself as soon as it is created
 * and resumed.
 */
package com.android.jijimohe.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.android.jijimohe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    private static void startsFromManifestAndCloses(Class<? extends Activity> type) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), PackageManager.GET_META_DATA);
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
        // setup drives create, start, resume and visible; an activity that calls finish during any
        // of them reports isFinishing afterwards.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginCallbackStartsAndCloses() throws Exception {
        startsFromManifestAndCloses(WXEntryActivity.class);
    }

    @Test
    public void paymentCallbackStartsAndCloses() throws Exception {
        startsFromManifestAndCloses(WXPayEntryActivity.class);
    }
}
