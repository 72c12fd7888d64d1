/*
 * Actions a login page asks of its presenter: start, account, third-party and visitor login, and
 * detach.
 */
package com.dalterio.module.login.mvp.contract;

public interface LoginPresenter {

    void start();

    void login(String userName, String password);

    void thirdLogin(String unionId, String userInfo, String type);

    void visitorLogin();

    void detach();
}
