/*
 * Builds every endpoint and page address from one base URL. init makes the base end in "/" and
 * fills the public static fields, including those in UrlConfig, which stay null until init runs.
 * url() appends a path to whatever base is current at the time of the call.
 */
package com.dalterio.framework.config;

/**
 * 接口地址，均由配置的 base_url 拼出；MAppConfig 读取配置时调用 init
 */
public class ApiUrls {

    private static String baseUrl = "";

    public static String loginUrl;
    public static String visitorRegUrl;
    public static String oneClickRegUrl;
    public static String checkEmptyPwdUrl;
    public static String checkPwdUrl;
    public static String channelBindUrl;
    public static String channelCreateOrderUrl;
    public static String roleCreateTimeUrl;
    public static String wsUrl;

    public static void init(String base) {
        // Adds a missing trailing slash so paths join cleanly: a base ending "…/api" becomes
        // "…/api/", and one already ending in "/" is kept as it is.
        baseUrl = base.endsWith("/") ? base : base + "/";
        loginUrl = url("user/login");
        visitorRegUrl = url("user/visitor_reg");
        oneClickRegUrl = url("user/one_click_reg");
        checkEmptyPwdUrl = url("user/check_empty_pwd");
        checkPwdUrl = url("user/check_pwd");
        channelBindUrl = url("user/channel_bind");
        channelCreateOrderUrl = url("pay/channel_order");
        roleCreateTimeUrl = url("role/create_time");
        // Replaces only a leading "http" with "ws", so "https…/" becomes "wss…/ws" and "http…/"
        // becomes "ws…/ws"; a base that does not start with http keeps its scheme.
        wsUrl = baseUrl.replaceFirst("^http", "ws") + "ws";
        UrlConfig.HELP_URL = url("page/help");
        UrlConfig.customerServiceUrl = url("page/service");
        UrlConfig.privacyUrl = url("page/privacy");
        UrlConfig.protocolUrl = url("page/protocol");
        UrlConfig.bindPhoneUrl = url("page/bind_phone");
    }

    public static String url(String path) {
        // Before init, baseUrl is "", so this returns the bare path.
        return baseUrl + path;
    }
}
