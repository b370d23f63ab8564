// Stand-in for the uni-app runtime's application object: the host sets its context at start.
package io.dcloud.application;

import android.content.Context;

public class DCLoudApplicationImpl {
    private static final DCLoudApplicationImpl SELF = new DCLoudApplicationImpl();
    public Context context;

    public static DCLoudApplicationImpl self() {
        return SELF;
    }

    public Context getContext() {
        return context;
    }
}
