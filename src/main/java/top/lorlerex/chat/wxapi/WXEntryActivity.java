package top.lorlerex.chat.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/*
 * 此类是自定义的微信回调类，创建:在包名.wxapi. 类名: WXEntryActivity.此activity必须重写，必须放在login包名的wxapi里;
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
