/*
 * WeChat callback entry point; all behavior is inherited from DCloud's OAuth base.
 */
package com.android.jijimohe.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
