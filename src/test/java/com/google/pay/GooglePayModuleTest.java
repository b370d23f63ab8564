/*
 * Drives the Google Pay module through UniHost with the real billing library and no store service,
 * so each method's failure and validation answers can be checked exactly. setUp initializes the
 * module before every test. The helpers clear the recorded answers, make one call, let the looper
 * and threads run 100 ms, and return that call's answers. Expected answers are built as
 * JSONObjects and compared by content.
 */
package com.google.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import top.lorlerex.chat.example.UniHost;

import static org.junit.Assert.assertEquals;

/** No Play Store runs here, so the real billing library gives its unpaid answers. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayModuleTest {
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        // doInit has to run before the other methods; the 100 ms wait lets the connection attempt
        // settle.
        host.call("GooglePay.doInit", new JSONObject());
        host.waitFor(100);
    }

    private List<Object> answers(String method, String json) throws Exception {
        // Clearing first keeps the answers of earlier calls in the same test out of the result.
        host.answers.clear();
        host.call("GooglePay." + method, JSON.parse(json));
        host.waitFor(100);
        return host.answers("GooglePay." + method);
    }

    /**
     * Builds the module's usual {code, data} answer; JSONObject equality compares contents, so key
     * order does not matter.
     */
    private static Object answer(int code, String data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("data", data);
        return answer;
    }

    @Test
    public void initAnswersAndTheClientIsNotReady() throws Exception {
        assertEquals(List.of(answer(200, "")), host.answers("GooglePay.doInit"));
        host.call("GooglePay.getConnectionState");
        // 400 here means the billing client did not connect.
        assertEquals(answer(400, ""), host.answers("GooglePay.getConnectionState").get(0));
    }

    @Test
    public void querySkuFindsNothing() throws Exception {
        // With no store, the query answers only a code 400 with no data field.
        assertEquals(List.of(JSON.parse("{\"code\":400}")), answers("doQuerySku", "{\"inapp\":[\"coins\"],\"subs\":[\"vip\"]}"));
    }

    @Test
    public void payFailsWithTheBillingCode() throws Exception {
        String sku = "{\"productId\":\"coins\",\"type\":\"inapp\"}";
        // doPayAll answers twice for one call, first with the failure code and then with the
        // response code.
        assertEquals(List.of(answer(400, "pay failed, failure code:-1"), answer(400, "pay failed，response code： -1")),
                answers("doPayAll", "{\"sku\":" + sku + ",\"accountId\":\"a\",\"profileId\":\"p\"}"));
        assertEquals(List.of(answer(400, "sku is null, data error.")), answers("doPayAll", "{}"));
        // doPay takes the product as a JSON string inside originalJson, not as a nested object.
        assertEquals(List.of(answer(400, "pay failed，response code： -1")), answers("doPay", JSON.toJSONString(JSON.parseObject("{}").fluentPut("originalJson", sku))));
        assertEquals(List.of(answer(400, "data error.")), answers("doPay", "{\"originalJson\":\"\"}"));
        // An empty originalJson string and an empty object fail at different checks, with
        // different messages.
        assertEquals(List.of(answer(400, "SKU cannot be empty.")), answers("doPay", "{\"originalJson\":\"{}\"}"));
    }

    @Test
    public void consumeAnswers() throws Exception {
        assertEquals(List.of(answer(200, "")), answers("doConsume", "{\"purchaseToken\":\"token\"}"));
    }

    @Test
    public void acknowledgeTakesOnlyASignedPurchasedOne() throws Exception {
        String purchase = "{\"purchaseToken\":\"token\",\"purchaseState\":0,\"acknowledged\":false}";
        assertEquals(List.of(answer(200, "")), answers("doAcknowledgePurchase", "{\"original\":" + purchase + ",\"signature\":\"s\"}"));
        // The purchase is accepted under either original or originalJson.
        assertEquals(List.of(answer(200, "")), answers("doAcknowledgePurchase", "{\"originalJson\":" + purchase + ",\"signature\":\"s\"}"));
        assertEquals(List.of(answer(400, "data error!")), answers("doAcknowledgePurchase", "{\"signature\":\"s\"}"));
        assertEquals(List.of(answer(400, "data error!")), answers("doAcknowledgePurchase", "{\"original\":" + purchase + "}"));
        // Missing data, a missing signature and a purchase state other than 0 all give the same
        // data error.
        assertEquals(List.of(answer(400, "data error!")), answers("doAcknowledgePurchase",
                "{\"original\":{\"purchaseToken\":\"token\",\"purchaseState\":4,\"acknowledged\":false},\"signature\":\"s\"}"));
        // A purchase without its state and acknowledged fields gets no answer at all.
        assertEquals(List.of(), answers("doAcknowledgePurchase", "{\"original\":{\"purchaseToken\":\"token\"},\"signature\":\"s\"}"));
    }

    @Test
    public void purchaseQueriesAnswerWithTheBillingResult() throws Exception {
        // The serialized text is compared, so the expected key order has to match fastjson's
        // output.
        assertEquals("{\"code\":200,\"billingResult\":{\"debugMessage\":\"Service connection is disconnected.\",\"responseCode\":-1}}",
                JSON.toJSONString(answers("doQueryPurchases", "{\"skuType\":\"inapp\"}").get(0)));
        assertEquals(List.of(JSON.parse("{\"code\":400,\"msg\":\"queryPurchaseHistoryAsync failed，response code： -1\"}")),
                answers("doQueryPurchaseHistory", "\"subs\""));
    }
}
