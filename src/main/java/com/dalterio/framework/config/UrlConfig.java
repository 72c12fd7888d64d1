/*
 * Five static page addresses; each reads as null until a base URL has been applied.
 */
package com.dalterio.framework.config;

/**
 * 网页地址，由 ApiUrls.init 按 base_url 设置
 */
public class UrlConfig {
    public static String HELP_URL;
    public static String customerServiceUrl;
    public static String privacyUrl;
    public static String protocolUrl;
    public static String bindPhoneUrl;
}
