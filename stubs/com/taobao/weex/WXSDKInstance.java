// Stand-in for the uni-app (weex) runtime's page instance: the host creates it and hands it to
// each module; getContext() is the activity that shows the page.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
