/*
 * Switches pages inside the login dialog: each page name maps to a newly built view that replaces
 * whatever the content layout shows. When an agreement or privacy page is opened from an ordinary
 * page, that page is hidden but not closed, kept as opener, and its name is stored in
 * PageRoute.backPage. Switching back to that name reuses the kept view, so text already typed into
 * it survives. release closes both the shown view and any kept view.
 */
package com.dalterio.module.login;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalterio.framework.config.UrlConfig;
import com.dalterio.module.login.page.PageRoute;
import com.dalterio.module.login.view.AccountRegView;
import com.dalterio.module.login.view.PhoneLoginView;
import com.dalterio.module.login.view.PwdFindView;
import com.dalterio.module.login.view.SwitchAccountView;
import com.dalterio.module.login.view.WebPageView;
import com.dalterio.module.login.view.base.BaseLoginView;
import com.dalterio.module.userlogin.view.UserLoginView;

/**
 * 登录弹窗的页面控制：按页面名创建页面并放入内容区，currentPage 为当前页面名；
 * 从协议/隐私页返回时显示打开它的那个页面。
 */
public class LoginConfig {

    public String currentPage;
    private final Activity activity;
    private final LoginDialog dialog;
    private final RelativeLayout contentLayout;
    private BaseLoginView current;
    /** 打开协议/隐私页的页面，返回时原样显示 */
    private BaseLoginView opener;

    public LoginConfig(Activity activity, LoginDialog dialog, RelativeLayout contentLayout) {
        this.activity = activity;
        this.dialog = dialog;
        this.contentLayout = contentLayout;
    }

    public void init(String page) {
        switchPage(page);
    }

    public void switchPage(String page) {
        boolean web = isWeb(page);
        // True only for a move from an ordinary page to a web page; the first page (currentPage
        // null) and web-to-web moves, such as agreement to privacy, leave it false, so the web
        // page is closed as usual.
        boolean fromPage = web && currentPage != null && !isWeb(currentPage);
        if (current != null) {
            current.onHide();
            if (!fromPage) {
                current.close();
            }
        }
        if (fromPage) {
            PageRoute.backPage = currentPage;
            opener = current;
        }
        // Returning to the stored page reuses the kept view, e.g. login, then agreement, then
        // login shows the same UserLoginView again. Going to any other ordinary page builds a new
        // view and leaves opener held until a later return or release.
        if (!web && opener != null && page.equals(PageRoute.backPage)) {
            current = opener;
            opener = null;
        } else {
            current = create(page);
        }
        // The content area holds one page at a time, added at full width with its own height.
        contentLayout.removeAllViews();
        contentLayout.addView(current.getView(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // currentPage must be updated on every switch, because the next call decides fromPage from
        // it.
        currentPage = page;
        current.onShowTagged(page);
    }

    private static boolean isWeb(String page) {
        return "agreement".equals(page) || "privacy_policy".equals(page);
    }

    private BaseLoginView create(String page) {
        switch (page) {
            case "login":
                return new UserLoginView(activity, this);
            case "phone":
                return new PhoneLoginView(activity, this);
            case "account":
                return new AccountRegView(activity, this, false);
            case "default_account":
                return new AccountRegView(activity, this, true);
            case "switch":
                return new SwitchAccountView(activity, this);
            case "agreement":
                return new WebPageView(activity, this, UrlConfig.protocolUrl);
            case "privacy_policy":
                return new WebPageView(activity, this, UrlConfig.privacyUrl);
            default:
                // Any unrecognised name falls back to PwdFindView, which receives the name itself.
                return new PwdFindView(activity, this, page);
        }
    }

    public LoginDialog getDialog() {
        return dialog;
    }

    /**
     * The kept opener is closed here too, since a view held for a return that never happens is not
     * closed anywhere else.
     */
    public void release() {
        if (opener != null) {
            opener.close();
            opener = null;
        }
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
