/*
 * Sends each login or registration request for a page and routes every outcome through one
 * callback built by result. A server reply goes to LoginManager.completeLogin with the request
 * URL, the password if any and a flag that is false during a bind flow. On success a tracking node
 * may be logged and the page's loading and dialog are closed; otherwise a toast shows the message.
 * detach clears the page reference, so late replies still toast and report but no longer touch the
 * page.
 */
package com.dalterio.module.login.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.module.captcha.CaptchaCallback;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.login.AccountStore;
import com.dalterio.module.login.LoginManager;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.module.login.mvp.contract.LoginPresenter;
import com.dalterio.module.login.mvp.contract.LoginViewCallback;
import com.dalterio.module.track.TrackReporter;

import org.json.JSONException;

import java.util.HashMap;

/**
 * 登录页面的请求：发出请求，成功后交给 LoginManager.completeLogin，失败时提示服务端信息并留在弹窗。
 */
public class LoginPresenterImpl implements LoginPresenter {

    private LoginViewCallback view;
    private final Activity activity;

    public LoginPresenterImpl(LoginViewCallback view) {
        this.view = view;
        // The activity is kept apart from view so toasts and requests still work after detach
        // clears view.
        this.activity = view.getActivity();
    }

    @Override
    public void start() {
        view.requestHelpId("login");
    }

    @Override
    public void login(String userName, String password) {
        String credentials;
        try {
            credentials = AccountStore.encryptAccountCredentials(activity, userName, password);
        } catch (JSONException e) {
            // Encryption failure stops here before any request is sent.
            fail("make request error.");
            return;
        }
        // The plain password goes to completeLogin, while only the encrypted credentials are sent
        // to the server.
        IdQueryApi.loginWithCredentials(activity, result(ApiUrls.loginUrl, password, "login_button_submit_done"), credentials, source());
    }

    @Override
    public void thirdLogin(String unionId, String userInfo, String type) {
        HashMap<String, String> params = new HashMap<>();
        // params: union_id, info (授权得到的用户资料 JSON), type (7 QQ / 4 微信)
        params.put("union_id", unionId);
        params.put("info", userInfo);
        params.put("type", type);
        // Third-party login passes no password and no tracking node.
        submit("user/third_login", params, null, null);
    }

    @Override
    public void visitorLogin() {
        CaptchaLauncher.launch(activity, CaptchaLauncher.REG_VISITOR, new CaptchaCallback() {
            @Override
            public void onSuccess(Bundle data) {
                // The request is sent only after the captcha succeeds, carrying its token;
                // cancelling only hides loading, with no toast.
                IdQueryApi.visitorRegister(activity, result(ApiUrls.visitorRegUrl, null, null), source(), data.getString(CaptchaLauncher.CAPT_TOKEN_KEY));
            }

            @Override
            public void onCancel() {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(int code, String message) {
                fail(message);
            }
        });
    }

    public void quickLogin(String token) {
        IdQueryApi.loginWithToken(activity, source(), token, result(ApiUrls.oneClickRegUrl, null, "login_button_localnumber_done"));
    }

    /**
     * 其它页面的登录/注册请求，path 相对 base_url。
     */
    public void submit(String path, HashMap<String, String> params, String pwd, String doneNode) {
        IdQueryApi.request(activity, path, params, result(ApiUrls.url(path), pwd, doneNode));
    }

    @Override
    public void detach() {
        view = null;
    }

    private HttpCallback result(final String url, final String pwd, final String doneNode) {
        return new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                final LoginManager manager = LoginManager.getInstance();
                // The last flag is the negation of isBindFlow, read when the reply arrives rather
                // than when the request was sent.
                manager.completeLogin(activity, url, response.body, pwd, !manager.isBindFlow(), new LoginManager.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        // Only callers that pass a node get a completion event logged; visitor and
                        // third-party logins pass null.
                        if (doneNode != null) {
                            TrackReporter.trackSdkNodeLog(activity, doneNode);
                        }
                        if (view != null) {
                            view.hideLoading();
                            view.dismissDialog();
                        }
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        fail(errorMsg);
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                fail(msg);
                // Transport failures both toast and notify LoginManager; failures reported by
                // completeLogin only toast.
                LoginManager.getInstance().onLoginFail(activity, msg, !LoginManager.getInstance().isBindFlow());
            }
        };
    }

    private void fail(String msg) {
        if (view != null) {
            view.hideLoading();
        }
        // The toast uses the activity, so it still shows after detach.
        ToastUtils.showShort(activity, msg);
    }

    private String source() {
        // "1" when the stored login count is "0", else "2"; e.g. a count of "3" or a null count
        // gives "2".
        return "0".equals(AccountPrefs.getLoginCount(activity)) ? "1" : "2";
    }
}
