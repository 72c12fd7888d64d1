/*
 * Plain holder for the game settings that MAppConfig fills from the properties file. It does no
 * parsing, validation or defaulting itself, and every value except debug stays the string as read.
 */
package com.dalterio.msdk.model.bean;

/**
 * 游戏配置（assets/rsdk_config.properties）
 */
public class AppBean {

    private String app_id;
    /**
     * MAppConfig also copies this value into SdkConfig.appKey when the file is first read.
     */
    private String app_key;
    private String cch_id;
    private String md_id;
    /**
     * True only when the file's debug value was exactly "1" or "true".
     */
    private boolean debug;
    /** 渠道平台类名，空为 SDK 自有平台 */
    private String platform_class;
    /**
     * Defaults to "" when the key is missing from the file.
     */
    private String login_type;
    /**
     * These switches stay strings such as "0" or "1" rather than booleans. MAppConfig defaults
     * visitor login to "1" and the other three to "0", so any comparison against them has to use
     * the string form.
     */
    private String visitor_login_switch;
    private String auto_login;
    private String gyro_switch;
    private String self_sdk_flow;

    public String getApp_id() { return app_id; }
    public void setApp_id(String app_id) { this.app_id = app_id; }

    public String getApp_key() { return app_key; }
    public void setApp_key(String app_key) { this.app_key = app_key; }

    public String getCch_id() { return cch_id; }
    public void setCch_id(String cch_id) { this.cch_id = cch_id; }

    public String getMd_id() { return md_id; }
    public void setMd_id(String md_id) { this.md_id = md_id; }

    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }

    public String getPlatform_class() { return platform_class; }
    public void setPlatform_class(String platform_class) { this.platform_class = platform_class; }

    public String getLogin_type() { return login_type; }
    public void setLogin_type(String login_type) { this.login_type = login_type; }

    public String getVisitor_login_switch() { return visitor_login_switch; }
    public void setVisitor_login_switch(String visitor_login_switch) { this.visitor_login_switch = visitor_login_switch; }

    public String getAuto_login() { return auto_login; }
    public void setAuto_login(String auto_login) { this.auto_login = auto_login; }

    public String getGyro_switch() { return gyro_switch; }
    public void setGyro_switch(String gyro_switch) { this.gyro_switch = gyro_switch; }

    public String getSelf_sdk_flow() { return self_sdk_flow; }
    public void setSelf_sdk_flow(String self_sdk_flow) { this.self_sdk_flow = self_sdk_flow; }
}
