// Stand-in for the uni-app runtime's WeChat pay callback screen: a plain activity that opens from
// WeChat's intent; WeChat's own SDK is not here.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
