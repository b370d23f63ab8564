// Stand-in for the uni-app runtime's JS callback; the same two calls as the weex one.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
