/*
 * Stand-in for the Umeng social SDK, which no registry here serves: only what this app calls.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only IDs and keys; the real PlatformConfig also keeps the secrets.
 */
public class PlatformConfig {
    /** Each client app's key, by the client app's package; UMShareAPI hands it to the client app. */
    static final Map<String, String> appKeys = new HashMap<String, String>();

    public static void setWeixin(String appId, String appSecret) {
        appKeys.put(SHARE_MEDIA.WEIXIN.clientPackage, appId);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        appKeys.put(SHARE_MEDIA.SINA.clientPackage, appKey);
    }

    public static void setQQZone(String appId, String appKey) {
        appKeys.put(SHARE_MEDIA.QQ.clientPackage, appId);
    }
}
