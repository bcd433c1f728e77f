/*
 * Declares no members of its own, so all behavior is inherited unchanged from
 * AbsWXPayCallbackActivity.
 */
package uni.UNI28348A0.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
