/*
 * Adds no members, so all behavior is inherited from AbsWXCallbackActivity.
 */
package com.zalvolio.pingdou.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
