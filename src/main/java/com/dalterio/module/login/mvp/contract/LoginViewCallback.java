/*
 * Lets the presenter reach its page's activity, loading state, dialog and help lookup.
 */
package com.dalterio.module.login.mvp.contract;

import android.app.Activity;

/**
 * 登录页面提供给 presenter 的回调。
 */
public interface LoginViewCallback {

    Activity getActivity();

    void hideLoading();

    /** 登录完成后关闭登录弹窗 */
    void dismissDialog();

    void requestHelpId(String tag);
}
