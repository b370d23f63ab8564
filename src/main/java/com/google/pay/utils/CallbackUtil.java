/*
 * Passes results to a uni-app JavaScript callback with invokeAndKeepAlive, so the same callback
 * can be called again; the code-and-message form builds a JSON object first. A null callback is
 * ignored.
 */
package com.google.pay.utils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CallbackUtil {
    public static final int SUCCESS_CODE = 200;
    public static final int FAILED_CODE = 400;

    public static void handleCallback(UniJSCallback uniCallback, JSONObject jsonObject) {
        if (uniCallback != null) {
            uniCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    public static void handleCallback(UniJSCallback uniCallback, int code, String msg) {
        if (uniCallback != null) {
            if (("" + code).equals("")) return;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            // The data key is left out when the message is null, so the callback may get only a
            // code.
            if (msg != null) {
                jsonObject.put("data", msg);
            }

            uniCallback.invokeAndKeepAlive(jsonObject);
        }
    }
}
