// Plain stand-in for the host's WeChat payment callback activity: the payment service is not
// rebuilt, so the activity reports no payment and closes as soon as it is created.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
