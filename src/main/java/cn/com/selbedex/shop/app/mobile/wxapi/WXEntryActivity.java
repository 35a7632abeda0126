package cn.com.selbedex.shop.app.mobile.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信分享回调类
 **/
public class WXEntryActivity extends WXCallbackActivity {
}
