package top.lorlerex.chat.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/*
 * 此类是自定义的微信支付回调类，创建:在包名.wxapi.  类名: WXPayEntryActivity.此activity必须重写，必须放在包名的wxapi里.
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
