/*
 * Result callbacks the game implements: a success and a failure method for each of init, login,
 * user switch, pay, logout and exit.
 */
package com.dalterio.msdk;

import android.os.Bundle;

/**
 * 游戏接收 SDK 结果的回调
 */
public interface SJoyMsdkCallback {

    void onInitSuccess();

    void onInitFail(String msg);

    void onLoginSuccess(Bundle bundle);

    void onLoginFail(String msg);

    void onUserSwitchSuccess(Bundle bundle);

    void onUserSwitchFail(String msg);

    void onPaySuccess(Bundle bundle);

    void onPayFail(String msg);

    void onLogoutSuccess();

    void onLogoutFail(String msg);

    void onExitGameSuccess();

    void onExitGameFail();
}
