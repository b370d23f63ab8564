/*
 * Exposes Google Play billing to uni-app JavaScript, with each @UniJSMethod taking JSON arguments
 * and answering through a UniJSCallback via CallbackUtil. doInit builds and connects the shared
 * mBillingClient, and every other call except getConnectionState uses that field directly, so
 * doInit must run first. doPay and doPayAll launch a purchase flow and store their callback; the
 * outcome arrives later in purchasesUpdatedListener, which routes it to whichever stored callback
 * is set. Consume, acknowledge and the purchase queries are asynchronous and answer from their own
 * listeners.
 */
package com.google.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.pay.utils.CallbackUtil;
import com.google.pay.utils.LogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class GooglePayModule extends UniModule {
    private static final String TAG = "GooglePayModule";
    /**
     * Set by doInit and set back to null when the service disconnects; doInit must run again to
     * restore it.
     */
    private BillingClient mBillingClient;

    /**
     * doPay sets this and nulls payAllCallback, and doPayAll does the reverse, so after either
     * call at most one of the two is non-null and the purchase listener answers that one.
     */
    private UniJSCallback payCallback;
    private UniJSCallback payAllCallback;

    /**
     * Registered on the client in doInit; the library reports the end of each billing flow here
     * rather than to the launch call.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            LogUtil.e("*** onPurchasesUpdated ***" + billingResult.getResponseCode());
            // Success needs both an OK code and a non-null list; any other code, such as a user
            // cancel, takes the failure branch with the numeric code in the message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlePurchase(purchases);
            } else {
                // Handle any other error codes.
                if (payCallback != null) {
                    // payCallback is checked first; with neither callback set, nothing is
                    // reported.
                    CallbackUtil.handleCallback(payCallback, CallbackUtil.FAILED_CODE, "pay failed，response code： " + billingResult.getResponseCode());
                } else if (payAllCallback != null) {
                    CallbackUtil.handleCallback(payAllCallback, CallbackUtil.FAILED_CODE, "pay failed，response code： " + billingResult.getResponseCode());
                }
            }
        }

        // 将购买结果返回给当前支付调用的回调
        private void handlePurchase(final List<Purchase> purchases) {
            LogUtil.e("*** handlePurchase ***");
            // The JS side receives code plus the raw Purchase list under data, serialized by
            // fastjson.
            JSONObject returnData = new JSONObject();
            returnData.put("code", CallbackUtil.SUCCESS_CODE);
            returnData.put("data", purchases);
            if (payCallback != null) {
                CallbackUtil.handleCallback(payCallback, returnData);
            } else if (payAllCallback != null) {
                CallbackUtil.handleCallback(payAllCallback, returnData);
            }
        }
    };

    @UniJSMethod
    public void getConnectionState(UniJSCallback callback) {
        // The field is null both before doInit and after a disconnect, so both cases report
        // failure; the message is empty either way.
        if (mBillingClient == null || !mBillingClient.isReady()) {
            CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, "");
        } else {
            CallbackUtil.handleCallback(callback, CallbackUtil.SUCCESS_CODE, "");
        }
    }

    @UniJSMethod
    public void doInit(JSONObject paramJSONObject, final UniJSCallback callback) {
        // Each call builds a new client and replaces the field; the billing library requires
        // enablePendingPurchases before build.
        BillingClient billingClient = BillingClient.newBuilder(mUniSDKInstance.getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        LogUtil.e("do init function.");
        mBillingClient = billingClient;

        // Connecting is asynchronous, so the callback fires from the listener and not from this
        // method.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                mBillingClient = null;
            }

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // The setup result code is not inspected here; getConnectionState reports whether
                // the client is actually ready.
                CallbackUtil.handleCallback(callback, CallbackUtil.SUCCESS_CODE, "");
            }
        });
    }


    @UniJSMethod
    public void doQuerySku(JSONObject paramJSONObject, final UniJSCallback callback) {
        // Expected input looks like {"inapp":["id1"],"subs":["id2"]}, and either key may be
        // absent.
        final List<String> skuInappList = new ArrayList<>();
        final List<String> skuSubsList = new ArrayList<>();

        LogUtil.e("do querySku function.");
        LogUtil.e("paramJSONObject: " + paramJSONObject.toJSONString());

        if (paramJSONObject.containsKey("inapp")) {
            JSONArray inappArr = paramJSONObject.getJSONArray("inapp");
            for (int i = 0; i < inappArr.size(); i++) {
                skuInappList.add(inappArr.getString(i));
            }
        }

        if (paramJSONObject.containsKey("subs")) {
            JSONArray subsArr = paramJSONObject.getJSONArray("subs");
            for (int i = 0; i < subsArr.size(); i++) {
                skuSubsList.add(subsArr.getString(i));
            }
        }

        // One params object carries one list and one type, so when both keys are present the subs
        // settings, applied second, are the ones sent; for example, inapp [a] with subs [b]
        // queries only b as SUBS.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        if (!skuInappList.isEmpty()) {
            builder.setSkusList(skuInappList).setType(BillingClient.SkuType.INAPP);
        }

        if (!skuSubsList.isEmpty()) {
            builder.setSkusList(skuSubsList).setType(BillingClient.SkuType.SUBS);
        }

        mBillingClient.querySkuDetailsAsync(builder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(final BillingResult billingResult,
                                                     final List<SkuDetails> skuDetailsList) {

                        JSONObject returnData = new JSONObject();
                        // A null or empty list is reported as failure whatever billingResult says,
                        // and no list key is added then.
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            returnData.put("code", CallbackUtil.SUCCESS_CODE);
                            returnData.put("list", skuDetailsList);
                        } else {
                            returnData.put("code", CallbackUtil.FAILED_CODE);
                        }
                        LogUtil.e("querySku result skuDetailsList size: " + (skuDetailsList == null ? 0 : skuDetailsList.size()));
                        CallbackUtil.handleCallback(callback, returnData);
                    }
                });
    }

    /**
     * @param paramJSONObject
     *
     * params :
     *   sku：商品详情（SkuDetails 的 JSON 对象）。
     *   accountId：可选，混淆后的用户账号标识。
     *   profileId：可选，混淆后的用户配置文件标识。
     * @param callback
     */
    @UniJSMethod
    public void doPayAll(JSONObject paramJSONObject, UniJSCallback callback) {
        // Marks this as the active purchase so purchasesUpdatedListener answers this callback.
        payAllCallback = callback;
        payCallback = null;

        // launchBillingFlow needs an Activity, so the module context must be one.
        Activity act = (Activity) mUniSDKInstance.getContext();
        LogUtil.e("do doPayAll function.");
        LogUtil.e("paramJSONObject: " + paramJSONObject.toJSONString());
        // sku must be a JSON object, such as one entry of doQuerySku's list; it is serialized back
        // to a string because SkuDetails parses its JSON from text.
        if (!paramJSONObject.containsKey("sku")) {
            CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, "sku is null, data error.");
            return;
        }
        String skuJson = paramJSONObject.getJSONObject("sku").toJSONString();
        String accountId = paramJSONObject.getString("accountId");
        String profileId = paramJSONObject.getString("profileId");
        try {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(new SkuDetails(skuJson));
            // Null or empty account and profile ids are skipped, so both are optional.
            if (!TextUtils.isEmpty(accountId)) {
                builder.setObfuscatedAccountId(accountId);
            }

            if (!TextUtils.isEmpty(profileId)) {
                builder.setObfuscatedProfileId(profileId);
            }
            BillingResult billingResult = mBillingClient.launchBillingFlow(act, builder.build());
            // Only a failed launch is answered here; after an OK launch the result reaches
            // payAllCallback through purchasesUpdatedListener.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, "pay failed, failure code:" + billingResult.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("error: " + e.getMessage());
            // Exceptions include a JSONException from the SkuDetails constructor when the sku JSON
            // cannot be parsed.
            CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, e.getMessage());
        }
    }

    /**
     * @param paramJSONObject
     *
     * params :
     *   originalJson：商品详情（SkuDetails 的 JSON 字符串）。
     * @param callback
     */
    @UniJSMethod
    public void doPay(JSONObject paramJSONObject, UniJSCallback callback) {
        // Unlike doPayAll, the SkuDetails JSON arrives as a string under originalJson and no
        // account or profile id is set.
        Activity act = (Activity) mUniSDKInstance.getContext();
        this.payCallback = callback;
        this.payAllCallback = null;
        try {
            // A missing key gives null, which TextUtils.isEmpty treats like an empty string.
            String originalJson = paramJSONObject.getString("originalJson");
            if (TextUtils.isEmpty(originalJson)) {
                CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, "data error.");
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(new SkuDetails(originalJson))
                    .build();
            // A completed flow is reported to payCallback through purchasesUpdatedListener.
            mBillingClient.launchBillingFlow(act, billingFlowParams);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("error: " + e.getMessage());
            CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, e.getMessage());
        }
    }

    // 消耗商品
    @UniJSMethod
    public void doConsume(JSONObject paramsJson, final UniJSCallback callback) {
        LogUtil.e("paramsJson: " + paramsJson.toJSONString());
        // The token comes from a Purchase returned by a pay call or a purchase query; consuming an
        // in-app item allows it to be bought again.
        String purchaseToken = paramsJson.getString("purchaseToken");
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                LogUtil.e("Consume 交易成功。");
                CallbackUtil.handleCallback(callback, CallbackUtil.SUCCESS_CODE, "");
            }
        };
        // Consumption is asynchronous, so the callback fires from the listener and not from this
        // call.
        mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    // 确认购买
    @UniJSMethod
    public void doAcknowledgePurchase(final JSONObject jsonObject, final UniJSCallback callback) {
        // The purchase JSON may arrive under original or originalJson; original wins when both are
        // present.
        String key = "original";
        try {
            if (jsonObject == null || (jsonObject.getJSONObject("original") == null && jsonObject.getJSONObject("originalJson") == null)) {
                CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, "data error!");
                return;
            }
            if (jsonObject.getJSONObject("original") == null) {
                key = "originalJson";
            }
            LogUtil.e("paramJSONObject: " + jsonObject);
            LogUtil.e("original: " + jsonObject.getJSONObject(key));
            String purchaseString = jsonObject.getJSONObject(key).toJSONString();
            String signature = jsonObject.getString("signature");
            // The Purchase is rebuilt from its JSON and signature; malformed JSON throws and is
            // reported by the catch below.
            final Purchase purchase = new Purchase(purchaseString, signature);
            // Only PURCHASED purchases with non-empty JSON and signature qualify; a pending
            // purchase goes to the error branch.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !TextUtils.isEmpty(purchaseString) && !TextUtils.isEmpty(signature)) {
                // An acknowledgement request is sent only for a purchase not yet acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            CallbackUtil.handleCallback(callback, CallbackUtil.SUCCESS_CODE, "");
                        }
                    };
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            } else {
                CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, "data error!");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("error: " + e.getMessage());
            CallbackUtil.handleCallback(callback, CallbackUtil.FAILED_CODE, e.getMessage());
        }
    }

    // 查询
    @UniJSMethod
    public void doQueryPurchases(JSONObject paramJSONObject, final UniJSCallback callback) {
        // The type string, for example "inapp" or "subs", is passed straight to the library.
        String skuType = paramJSONObject.getString("skuType");
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
                final JSONObject respJson = new JSONObject();
                // Any non-null result counts as success, even with a non-OK code, and the
                // billingResult is attached so the caller can check it; purchasesList is left out
                // when there are no purchases.
                if (billingResult != null) {
                    respJson.put("code", CallbackUtil.SUCCESS_CODE);
                    respJson.put("billingResult", billingResult);
                    if (list != null && !list.isEmpty()) {
                        respJson.put("purchasesList", list);
                    }
                } else {
                    respJson.put("code", CallbackUtil.FAILED_CODE);
                    respJson.put("data", "暂无交易");
                }
                CallbackUtil.handleCallback(callback, respJson);
            }
        };
        mBillingClient.queryPurchasesAsync(skuType, purchasesResponseListener);
    }

    // 查询商品历史购买信息
    @UniJSMethod
    public void doQueryPurchaseHistory(String stringParams, final UniJSCallback callback) {
        LogUtil.e("do doQueryPurchaseHistory function");
        // Unlike the other methods, the argument is the type string itself, and it defaults to
        // INAPP when empty.
        String skuType = TextUtils.isEmpty(stringParams) ? BillingClient.SkuType.INAPP : stringParams;
        PurchaseHistoryResponseListener historyResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(final BillingResult billingResult, final List<PurchaseHistoryRecord> list) {
                final JSONObject respJson = new JSONObject();
                // A non-OK code yields a failure whose msg carries the numeric response code.
                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    respJson.put("code", CallbackUtil.FAILED_CODE);
                    respJson.put("msg", "queryPurchaseHistoryAsync failed，response code： " + billingResult.getResponseCode());
                } else {
                    respJson.put("code", CallbackUtil.SUCCESS_CODE);
                    // On success the billingResult is included, and purchasesList only when at
                    // least one record exists.
                    respJson.put("billingResult", billingResult);
                    if (list != null && !list.isEmpty()) {
                        respJson.put("purchasesList", list);
                    }
                }
                CallbackUtil.handleCallback(callback, respJson);
            }
        };
        // The history query is asynchronous, so the callback fires from historyResponseListener.
        mBillingClient.queryPurchaseHistoryAsync(skuType, historyResponseListener);
    }
}
