/*
 * Plain holder for one order: the money, order number, name and extra data, plus the role and
 * server the order is for. All fields are strings, money included. SJoySdkCore.pay copies each
 * field into the JSON order under snake_case keys, and nothing here validates or defaults a value.
 */
package com.dalterio.sdk.model;

/**
 * 充值订单信息
 */
public class PayInfo {

    /**
     * Kept as a string and sent as given, so its format is entirely up to the caller.
     */
    private String money;
    /**
     * Sent as order_no; nothing here checks that it is unique.
     */
    private String orderNo;
    private String orderName;
    /**
     * Sent as order_ext alongside the other order fields.
     */
    private String orderExt;
    private String roleId;
    private String roleName;
    /**
     * Also a string, sent as role_level.
     */
    private String roleLevel;
    private String serverId;
    private String serverName;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderExt() {
        return orderExt;
    }

    public void setOrderExt(String orderExt) {
        this.orderExt = orderExt;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
