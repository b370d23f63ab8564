// Stand-in for the uni-app runtime's module base: the host sets mUniSDKInstance as well.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {
    public WXSDKInstance mUniSDKInstance;
}
