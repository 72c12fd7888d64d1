/*
 * Logs in with a phone number and SMS code. The code button needs a number and passes it, with the
 * SMS login captcha type and the button itself, to sendCode. The login button needs both fields
 * and posts them to user/sms_login through the presenter, whose shared result handling completes
 * login or shows the server's message. Other links switch to account registration or go back, and
 * close detaches the presenter.
 */
package com.dalterio.module.login.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.presenter.LoginPresenterImpl;
import com.dalterio.module.login.view.base.BaseLoginView;
import com.dalterio.module.track.TrackReporter;

import java.util.HashMap;

/**
 * 页面 "phone"：手机号 + 短信验证码登录，未注册的号码直接注册。
 */
public class PhoneLoginView extends BaseLoginView {

    private final LoginPresenterImpl presenter;

    public PhoneLoginView(Activity activity, LoginConfig controller) {
        super(activity, controller);
        presenter = new LoginPresenterImpl(this);
    }

    @Override
    protected View createView() {
        return inflate("rsdk_user_phone_layout");
    }

    @Override
    protected void initListeners() {
        final EditText phoneEdit = find("rsdk_user_phone_et");
        final EditText codeEdit = find("rsdk_user_phone_code_et");
        final Button codeButton = find("rsdk_user_phone_code_btn");
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the number's format is not.
                if (empty(phoneEdit)) {
                    toast(ResUtils.getString("rsdk_user_phone_empty", mActivity));
                    return;
                }
                TrackReporter.trackSdkNodeLog(mActivity, "click_textlogin_obtainsmscode");
                HashMap<String, String> params = new HashMap<>();
                params.put("mobile", text(phoneEdit));
                sendCode(CaptchaLauncher.SMS_LOGIN, params, codeButton);
            }
        });
        find("rsdk_user_phone_login_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the number and the code must be non-empty, and one message covers either
                // being empty.
                if (empty(phoneEdit, codeEdit)) {
                    toast(ResUtils.getString("rsdk_user_phone_code_empty", mActivity));
                    return;
                }
                TrackReporter.trackSdkNodeLog(mActivity, "click_textlogin_login");
                HashMap<String, String> params = new HashMap<>();
                // params: mobile, code
                params.put("mobile", text(phoneEdit));
                params.put("code", text(codeEdit));
                // No password is passed, since this login has none.
                presenter.submit("user/sms_login", params, null, "login_button_textlogin_done");
                showLoading();
            }
        });
        find("rsdk_user_phone_account_tv").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mActivity, "click_textlogin_accountreg");
                // Switching to another ordinary page closes this one, because LoginConfig keeps a
                // page alive only when a web page is opened from it.
                mPageController.switchPage("account");
            }
        });
        find("rsdk_user_phone_back_tv").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        bindLinks();
    }

    @Override
    public void onShow() {
        TrackReporter.trackSdkNodeLog(mActivity, "show_textlogin_index");
    }

    @Override
    public Object close() {
        // Detached before the base close so replies arriving later no longer reach this page.
        presenter.detach();
        return super.close();
    }
}
