/*
 * Stand-in for the Umeng share SDK's platform names (not the real SDK).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN
}
