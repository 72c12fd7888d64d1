/*
 * Plain holder for one saved account's user name, account name, password and visitor flag, stored
 * by AccountRecords as uName, vName, pwd and isVisitor.
 */
package com.dalterio.module.login.model;

/**
 * 本地保存的账号。visitor 为游客/第三方账号（单独一条游客记录）。
 */
public class AccountInfo {
    private String userName;
    private String accountName;
    private String password;
    /**
     * True for the single visitor or third-party record; saveThirdParty sets it.
     */
    private boolean visitor;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }
}
