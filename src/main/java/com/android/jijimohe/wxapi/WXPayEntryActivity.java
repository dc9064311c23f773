/*
 * WeChat Pay result entry point; all behavior is inherited from DCloud's payment base.
 */
package com.android.jijimohe.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
