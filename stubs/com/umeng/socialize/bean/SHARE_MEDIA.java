/*
 * Stand-in for the Umeng social SDK, which no registry here serves: only what this app calls.
 */
package com.umeng.socialize.bean;

/**
 * Only five here; the real SHARE_MEDIA has many.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    SINA("com.sina.weibo"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq");

    /** The client app that shares and signs in for this platform. */
    public final String clientPackage;

    SHARE_MEDIA(String clientPackage) {
        this.clientPackage = clientPackage;
    }
}
