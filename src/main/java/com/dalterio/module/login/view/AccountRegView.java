/*
 * Registers an account from a name and password in one of two modes chosen by defaultAccount:
 * fields typed by the user, or fields filled from the server when the page shows. Submit checks
 * both fields, then a captcha must succeed before the encrypted credentials and captcha token go
 * out through the presenter's submit, whose shared result handling finishes the login. The page
 * owns its presenter and detaches it on close, so replies arriving later stop touching it.
 */
package com.dalterio.module.login.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.captcha.CaptchaCallback;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.login.AccountStore;
import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.module.login.presenter.LoginPresenterImpl;
import com.dalterio.module.login.view.base.BaseLoginView;
import com.dalterio.module.track.TrackReporter;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 页面 "account"：填写账号密码注册；页面 "default_account"：服务端生成默认账号密码，确认后注册。
 */
public class AccountRegView extends BaseLoginView {

    private final LoginPresenterImpl presenter;
    private final boolean defaultAccount;
    private EditText nameEdit;
    private EditText pwdEdit;

    public AccountRegView(Activity activity, LoginConfig controller, boolean defaultAccount) {
        super(activity, controller);
        this.defaultAccount = defaultAccount;
        presenter = new LoginPresenterImpl(this);
    }

    @Override
    protected View createView() {
        return inflate("rsdk_user_account_reg_layout");
    }

    @Override
    protected void initListeners() {
        nameEdit = find("rsdk_user_reg_name_et");
        pwdEdit = find("rsdk_user_reg_pwd_et");
        // The tips text shows only in the server-generated account mode.
        find("rsdk_user_reg_tips_tv").setVisibility(defaultAccount ? View.VISIBLE : View.GONE);
        find("rsdk_user_reg_submit_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (empty(nameEdit, pwdEdit)) {
                    toast(ResUtils.getString("rsdk_user_account_empty", mActivity));
                    return;
                }
                TrackReporter.trackSdkNodeLog(mActivity, "reg_account_button_submit");
                register(text(nameEdit), text(pwdEdit));
            }
        });
        find("rsdk_user_reg_login_tv").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mActivity, "reg_account_button_textlogin");
                mPageController.switchPage("login");
            }
        });
        bindLinks();
    }

    @Override
    public void onShow() {
        TrackReporter.trackSdkNodeLog(mActivity, "reg_account_index");
        // Fetched only while the name field is empty, so a page shown again with the name already
        // filled does not ask for a new default.
        if (defaultAccount && empty(nameEdit)) {
            // data: vname, pwd (服务端生成的默认账号)
            IdQueryApi.request(mActivity, "user/default_account", new HashMap<String, String>(), new HttpCallback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    try {
                        JSONObject data = new JSONObject(response.data);
                        // The name is set before pwd is read, so if pwd is missing the name stays
                        // filled, the password stays empty and the error is only printed.
                        nameEdit.setText(data.getString("vname"));
                        pwdEdit.setText(data.getString("pwd"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    toast(msg);
                }
            });
        }
    }

    private void register(final String name, final String pwd) {
        CaptchaLauncher.launch(mActivity, CaptchaLauncher.REG_ACCOUNT, new CaptchaCallback() {
            @Override
            public void onSuccess(Bundle data) {
                HashMap<String, String> params = new HashMap<>();
                // params: data (AccountStore.encryptAccountCredentials), capt_token
                try {
                    params.put("data", AccountStore.encryptAccountCredentials(mActivity, name, pwd));
                } catch (Exception e) {
                    toast("make request error.");
                    // Nothing is sent when encryption fails.
                    return;
                }
                params.put("capt_token", data.getString(CaptchaLauncher.CAPT_TOKEN_KEY));
                presenter.submit("user/reg_account", params, pwd, "reg_account_button_submit_done");
                // Loading shows only once the request is on its way; the presenter's result
                // callback hides it.
                showLoading();
            }

            // Cancelling the captcha needs no cleanup, since loading has not been shown yet.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int code, String message) {
                toast(message);
            }
        });
    }

    @Override
    public Object close() {
        // Detached before the base close so later replies do not call hideLoading or dismissDialog
        // on a closed page.
        presenter.detach();
        return super.close();
    }
}
