// Stand-in for the uni-app runtime's WeChat login callback screen: a plain activity that opens
// from WeChat's intent; WeChat's own SDK is not here.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
