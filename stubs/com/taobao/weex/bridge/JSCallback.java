// Stand-in for the uni-app (weex) runtime's JS callback: the host hands the data back to JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Hands data to JS and releases the callback: later calls reach nothing. */
    void invoke(Object data);

    /** Hands data to JS and keeps the callback for further calls. */
    void invokeAndKeepAlive(Object data);
}
