/*
 * A dialog that hosts the login and account pages. It inflates the main layout and hands the
 * content area to LoginConfig, which switches pages and starts on initialPage. The back key walks
 * from the current page to its parent page. Cancelling resets the LoginManager flow flags and
 * reports to the login or the bind callback, depending on isLoginFlow. A notice bar scrolls a
 * title and opens a URL when both are configured, and dismissing the dialog releases the
 * controller.
 */
package com.dalterio.module.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.utils.DialogUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.module.login.page.PageRoute;
import com.dalterio.module.track.TrackReporter;

public class LoginDialog extends BaseDialog<LoginDialog> {
    private View rootView;
    /**
     * Chooses which LoginManager callback gets the cancel report: the login callback when true,
     * the bind callback otherwise.
     */
    public boolean isLoginFlow = true;
    private String initialPage;
    private RelativeLayout noticeLayout;
    private TextView noticeText;
    private RelativeLayout contentLayout;
    private LoginConfig controller;

    public LoginDialog(Activity context, String initPage, boolean isLogin) {
        super(context, true);
        initialPage = initPage;
        isLoginFlow = isLogin;
    }

    @Override
    public View onCreateView() {
        rootView = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_user_main_layout", this.mContext), null);
        noticeLayout = rootView.findViewById(ResUtils.getId("rsdk_user_ml_notice_rl", this.mContext));
        contentLayout = rootView.findViewById(ResUtils.getId("rsdk_user_ml_content_rl", this.mContext));
        noticeText = rootView.findViewById(ResUtils.getId("rdsk_user_ml_notice_tv", this.mContext));
        // The controller is created only here, so handleBackKey and dismiss depend on the view
        // already having been built.
        controller = new LoginConfig((Activity) mContext, this, contentLayout);
        controller.init(initialPage);
        return rootView;
    }

    @Override
    public void setUiBeforeShow() {
        // A touch outside the dialog does not close it, but back can, through the cancel listener
        // below.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is handled, so each press counts once. When handleBackKey
                // returns false the event is not consumed, and the cancelable dialog's default
                // back handling cancels it and triggers onCancel.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    return handleBackKey();
                }
                return false;
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Both branches clear the bind and login flow flags before reporting, so only the
                // callback and its message differ.
                if (isLoginFlow) {
                    LoginManager.getInstance().setBindFlow(false);
                    LoginManager.getInstance().setLoginFlow(false);
                    LoginManager.getInstance().loginCallback.onCancel("登录取消！");
                } else {
                    LoginManager.getInstance().setBindFlow(false);
                    LoginManager.getInstance().setLoginFlow(false);
                    LoginManager.getInstance().bindCallback.onCancel("切换账号取消!");
                }
            }
        });
        // The notice bar needs both a title and a URL; if either is empty it stays hidden.
        if (TextUtils.isEmpty(SdkConfig.topScrollTitle) || TextUtils.isEmpty(SdkConfig.topScrollUrl)) {
            noticeLayout.setVisibility(View.GONE);
        } else {
            noticeLayout.setVisibility(View.VISIBLE);
            // The title is repeated five times with spaces in between so the scrolling text runs
            // long, and setSelected(true) is what starts a TextView marquee.
            noticeText.setText(SdkConfig.topScrollTitle + "     " + SdkConfig.topScrollTitle + "     " +
                    SdkConfig.topScrollTitle + "      " + SdkConfig.topScrollTitle + "     " + SdkConfig.topScrollTitle);
            noticeText.setSelected(true);
            noticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tracking event is logged before the URL is opened.
                    TrackReporter.trackSdkNodeLog(mContext, "login_button_news");
                    DialogUtils.openUrl((Activity) mContext, SdkConfig.topScrollUrl);
                }
            });
        }
    }

    @Override
    public void dismiss() {
        // The dialog closes first and the page controller is released after it.
        super.dismiss();
        this.controller.release();
    }

    // Navigates back to the parent page; returns false when the current page has none
    private boolean handleBackKey() {
        // Pages form a chain: pwdCheck or pwdSet go to pwdSelect, pwdSelect or pwdCannot go to
        // pwdMain, and pwdMain, phone, account or default_account go to login. Agreement and
        // privacy_policy return to PageRoute.backPage. On "login" or any other page this returns
        // false.
        if (controller.currentPage.equals("agreement")) {
            controller.switchPage(PageRoute.backPage);
            return true;
        } else if (controller.currentPage.equals("privacy_policy")) {
            controller.switchPage(PageRoute.backPage);
            return true;
        } else if (controller.currentPage.equals("phone") || controller.currentPage.equals("account") || controller.currentPage.equals("default_account")) {
            controller.switchPage("login");
            return true;
        } else if (controller.currentPage.equals("pwdMain")) {
            controller.switchPage("login");
            return true;
        } else if (controller.currentPage.equals("pwdCannot")) {
            controller.switchPage("pwdMain");
            return true;
        } else if (controller.currentPage.equals("pwdSelect")) {
            controller.switchPage("pwdMain");
            return true;
        } else if (controller.currentPage.equals("pwdCheck")) {
            controller.switchPage("pwdSelect");
            return true;
        } else if (controller.currentPage.equals("pwdSet")) {
            controller.switchPage("pwdSelect");
            return true;
        } else {
            return false;
        }
    }
}
