/*
 * Declares no members of its own, so all behavior is inherited unchanged from
 * AbsWXCallbackActivity.
 */
package uni.UNI28348A0.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
