/*
 * Gives static, typed access to two sources: game configuration read through
 * MAppConfig.initConfig, and per-install state kept as strings and booleans in the
 * rsdk_account_prefs SharedPreferences file. Every stored getter falls back to "" or false when
 * the key is absent, and every string setter stores null as "", so this store never hands null
 * back. Writes use apply(), which updates memory at once and writes to disk later, so a read right
 * after a set sees the new value. The three key getters all return the app key.
 */
package com.dalterio.framework.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.msdk.model.bean.AppBean;

/**
 * 本地保存的账号、角色、设备信息，以及游戏配置（assets/rsdk_config.properties）
 */
public class AccountPrefs {

    /**
     * One file holds every key below; changing this name leaves all values stored under it
     * unreachable.
     */
    private static final String PREFS_NAME = "rsdk_account_prefs";

    /**
     * A constant rather than a config value; getFullSdkVersion prefixes it with "android_".
     */
    private static final String SDK_VERSION = "3.2.0";

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        // Uses the application context when there is one and otherwise the passed context, so
        // every caller reaches the same file.
        return (app == null ? context : app).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        // A missing key reads as "", never null.
        return prefs(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        // null becomes "", matching what get returns for a missing key, so a cleared value and a
        // never-set value read the same.
        prefs(context).edit().putString(key, value == null ? "" : value).apply();
    }

    private static boolean getBool(Context context, String key) {
        // A missing boolean key reads as false.
        return prefs(context).getBoolean(key, false);
    }

    private static void putBool(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static AppBean app(Context context) {
        // Every config getter calls initConfig again; no AppBean is kept in this class.
        return MAppConfig.initConfig(context);
    }

    // ---------- 游戏配置 ----------

    public static String getAppId(Context context) {
        // Config getters return the AppBean fields unchanged, without the "" fallback that the
        // stored values have.
        return app(context).getApp_id();
    }

    public static String getAppKey(Context context) {
        return app(context).getApp_key();
    }

    public static String getChannelId(Context context) {
        // The channel id from game config (cch_id), separate from the locally stored channel read
        // by getChannel.
        return app(context).getCch_id();
    }

    public static String getMdId(Context context) {
        return app(context).getMd_id();
    }

    /** 服务端下发的 u_info 用此秘钥解密 */
    public static String getCipherKey(Context context) {
        // Same value as getEncryptKey and getSignKey: all three return getAppKey.
        return getAppKey(context);
    }

    /** 上行的加密字段（u_info、账号参数）用此秘钥 */
    public static String getEncryptKey(Context context) {
        return getAppKey(context);
    }

    /** 长连接地址的签名秘钥 */
    public static String getSignKey(Context context) {
        return getAppKey(context);
    }

    public static String getSdkVersion(Context context) {
        // The context is not used; the result is always SDK_VERSION.
        return SDK_VERSION;
    }

    public static String getFullSdkVersion(Context context) {
        // With SDK_VERSION "3.2.0" this gives "android_3.2.0".
        return "android_" + SDK_VERSION;
    }

    public static String getLoginType(Context context) {
        // Returned raw as a string; unlike the switches below, no "1" test is applied.
        return app(context).getLogin_type();
    }

    public static String getVisitorLoginSwitch(Context context) {
        return app(context).getVisitor_login_switch();
    }

    public static boolean isAutoLogin(Context context) {
        // Only the exact string "1" counts as on; null, "", "0" and "true" all give false. Calling
        // equals on the literal keeps a null field from throwing.
        return "1".equals(app(context).getAuto_login());
    }

    public static boolean isGyroEnabled(Context context) {
        // Same "1"-only rule as isAutoLogin.
        return "1".equals(app(context).getGyro_switch());
    }

    public static boolean isSelfSdkFlow(Context context) {
        return "1".equals(app(context).getSelf_sdk_flow());
    }

    // ---------- 本地状态 ----------

    public static String getChannel(Context context) {
        // The locally stored channel, independent of the config value returned by getChannelId.
        return get(context, "channel");
    }

    public static void setChannel(Context context, String channel) {
        put(context, "channel", channel);
    }

    public static boolean isPrivacyAgreed(Context context) {
        // False until setPrivacyAgreed(true) has run, because a missing boolean reads as false.
        return getBool(context, "privacy_agreed");
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        putBool(context, "privacy_agreed", agreed);
    }

    /** 本次初始化后是否登录过；登录成功时置为 true，初始化时清除 */
    public static boolean isRemembered(Context context) {
        // Reads the "logged_in" key that setLoggedIn writes; the getter and setter differ in name
        // but share this key.
        return getBool(context, "logged_in");
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        putBool(context, "logged_in", loggedIn);
    }

    public static void setFirstLoginPending(Context context, boolean pending) {
        putBool(context, "first_login_pending", pending);
    }

    public static String getLoginCount(Context context) {
        String count = get(context, "login_count");
        // The count is kept as a string. An absent key gives "0" rather than "", so callers always
        // get a numeric default, while a stored non-numeric value is returned unchanged.
        return count.length() == 0 ? "0" : count;
    }

    public static void setLoginCount(Context context, String count) {
        put(context, "login_count", count);
    }

    public static String getCurrentAccount(Context context) {
        return get(context, "current_account");
    }

    public static void setCurrentAccount(Context context, String account) {
        put(context, "current_account", account);
    }

    public static String getUserId(Context context) {
        // Reads "uid", the key that setUid writes.
        return get(context, "uid");
    }

    public static void setUid(Context context, String uid) {
        put(context, "uid", uid);
    }

    public static String getAccessToken(Context context) {
        return get(context, "access_token");
    }

    public static void setAccessToken(Context context, String token) {
        put(context, "access_token", token);
    }

    public static void setUserName(Context context, String name) {
        put(context, "user_name", name);
    }

    public static void setVisitorName(Context context, String name) {
        put(context, "visitor_name", name);
    }

    public static void setPassword(Context context, String pwd) {
        put(context, "password", pwd);
    }

    public static void setThirdPartyFlag(Context context, boolean thirdParty) {
        putBool(context, "third_party", thirdParty);
    }

    public static void setSession(Context context, String session) {
        put(context, "session", session);
    }

    public static void setOrderInfo(Context context, String orderInfo) {
        put(context, "order_info", orderInfo);
    }

    public static void setFlag(Context context, boolean flag) {
        putBool(context, "flag", flag);
    }

    public static void setSensorReset(Context context, boolean reset) {
        putBool(context, "sensor_reset", reset);
    }

    // ---------- 设备 ----------

    public static String getDeviceId(Context context) {
        // Empty until setDeviceId has been called; this class generates no id of its own.
        return get(context, "device_id");
    }

    public static void setDeviceId(Context context, String deviceId) {
        put(context, "device_id", deviceId);
    }

    public static String getOaid(Context context) {
        return get(context, "oaid");
    }

    public static String getMacAddress(Context context) {
        return get(context, "mac");
    }

    public static void setMacAddress(Context context, String mac) {
        put(context, "mac", mac);
    }

    public static String getImei(Context context) {
        return get(context, "imei");
    }

    public static void setImei(Context context, String imei) {
        put(context, "imei", imei);
    }

    // ---------- 角色 ----------

    public static String getRoleId(Context context) {
        // Role and server fields are each stored under their own key and read back independently;
        // nothing here ties them together as one record.
        return get(context, "role_id");
    }

    public static void setRoleId(Context context, String value) {
        put(context, "role_id", value);
    }

    public static String getRoleName(Context context) {
        return get(context, "role_name");
    }

    public static void setRoleName(Context context, String value) {
        put(context, "role_name", value);
    }

    public static String getRoleLevel(Context context) {
        return get(context, "role_level");
    }

    public static void setRoleLevel(Context context, String value) {
        put(context, "role_level", value);
    }

    public static String getServerId(Context context) {
        return get(context, "server_id");
    }

    public static void setServerId(Context context, String value) {
        put(context, "server_id", value);
    }

    public static String getServerName(Context context) {
        return get(context, "server_name");
    }

    public static void setServerName(Context context, String value) {
        put(context, "server_name", value);
    }

    /**
     * The real server id and name have their own keys, separate from server_id and server_name.
     */
    public static void setRealServerId(Context context, String value) {
        put(context, "real_server_id", value);
    }

    public static void setRealServerName(Context context, String value) {
        put(context, "real_server_name", value);
    }

    public static void setVip(Context context, String value) {
        put(context, "vip", value);
    }

    public static void setPartyName(Context context, String value) {
        put(context, "party_name", value);
    }

    public static void setExtra(Context context, String value) {
        put(context, "extra", value);
    }

    public static void setBalance(Context context, String value) {
        put(context, "balance", value);
    }

    public static void setTimeCreate(Context context, String value) {
        put(context, "time_create", value);
    }

    public static void setRoleInfo(Context context, String value) {
        put(context, "role_info", value);
    }
}
