/*
 * Keeps the signed-in session as mutable static fields shared by every caller in the process.
 * Fields are read and written directly, without locking. reset() returns the user fields to their
 * declared starting values.
 */
package com.dalterio.framework.config;

/**
 * 当前会话状态（登录、实名、防沉迷），进程内唯一
 */
public class SdkConfig {

    public static String appKey;

    public static String uid;
    public static String userName;
    public static String visitorName;
    /** 空串表示未登录（拼进签名地址时不能为 null） */
    public static String accessToken = "";
    public static String uInfo;
    public static String regType;
    /**
     * Starts as "" rather than null and goes back to "" on reset, like accessToken and verifyType.
     */
    public static String openId = "";
    public static String bindInfo;
    public static String mobile;
    public static String email;
    public static String idNumber;
    public static boolean thirdParty;

    public static String clientSecretKey;
    public static String smsKey;
    public static String phoneVerifyKey;
    public static String topScrollTitle;
    public static String topScrollUrl;

    /** 实名方式，"2" 时需手机号和验证码 */
    public static String verifyType = "";
    public static boolean realNameVerified;
    /** 需要显示实名提示条 */
    public static boolean verifyRequired;
    /** 实名审核中：长连接查询审核结果，实名页进入查询模式 */
    public static boolean idQueryPending;
    public static boolean initiativeQuery;
    public static boolean confirmPending;
    public static boolean limitLogin;
    public static boolean hasAge;

    /** 清空用户会话；应用配置和服务端下发的 key、公告保留 */
    public static void reset() {
        // Every field set here returns to its declared starting value: strings to null except
        // accessToken, openId and verifyType, which go to "", and every boolean to false.
        uid = null;
        userName = null;
        visitorName = null;
        accessToken = "";
        uInfo = null;
        regType = null;
        openId = "";
        bindInfo = null;
        mobile = null;
        email = null;
        idNumber = null;
        thirdParty = false;
        verifyType = "";
        realNameVerified = false;
        verifyRequired = false;
        idQueryPending = false;
        initiativeQuery = false;
        confirmPending = false;
        limitLogin = false;
        hasAge = false;
    }
}
