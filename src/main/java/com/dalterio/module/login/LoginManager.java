/*
 * Singleton that runs the SDK's login and account-binding flows and keeps their shared state: the
 * current Activity, the caller callbacks, the loggedIn/loginFlow/bindFlow/isFirstLogin flags and
 * one reference per dialog kind. startLogin and startBind read stored prefs and either show a
 * LoginDialog, start visitor registration, try a silent login with the stored account, or start
 * one-click phone authentication. Each network login response goes through completeLogin. It
 * resets SdkConfig and AccountPrefs, decrypts u_info, saves the account, and then chains the
 * real-name check, the activation check, server-driven dialogs and the final success report.
 * initPhoneAuth must run before startPhoneAuth; if it does not, authHelper stays null and the
 * password dialog is shown instead.
 */
package com.dalterio.module.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.dalterio.framework.callback.RSActionCallback;
import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.framework.utils.DialogUtils;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.BounceEnter.BounceTopEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.captcha.CaptchaCallback;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.common.ConfirmDialog;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.common.MobileBindDialog;
import com.dalterio.module.common.OutlineTipsDialog;
import com.dalterio.module.common.active.ActiveChecker;
import com.dalterio.module.common.active.VerifyManager;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.module.userlogin.view.UserLoginView;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.module.control.SdkEvents;
import com.dalterio.module.idverify.ThirdPartySession;
import com.dalterio.module.usercenter.service.FloatIconManager;
import com.dalterio.module.account.api.SmsCodeApi;
import com.dalterio.sdk.SJoySdkCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录模块管理类
 */
public class LoginManager {

    /**
     * Created lazily; createInstance assigns it inside the class lock.
     */
    private static LoginManager instance;
    /**
     * Tag passed to Logger2 for every log line written here.
     */
    public static final String TAG = "User";

    /**
     * Set by startLogin and startBind. Methods that take no Activity argument (bindAccount,
     * startVisitorRegister, loginByToken, verifyPassword and others) use it as their context, so
     * they see null until one of those two has run.
     */
    private Activity activity;
    /**
     * Callback given to startLogin; completeLogin and notifySuccess report to it when isMainLogin
     * is true.
     */
    RSActionCallback loginCallback;
    /**
     * Callback given to startBind; completeLogin and notifySuccess report to it when isMainLogin
     * is false.
     */
    RSActionCallback bindCallback;
    /**
     * Receives an empty Bundle from logout when it is set.
     */
    RSResultCallback resultCallback;
    /**
     * Set true only when a success is reported, either in the silent-login success handler or in
     * notifySuccess. completeLogin, logout and dismissAllDialogs set it back to false.
     */
    private boolean loggedIn = false;
    /**
     * Set true by startLogin and startBind, and set false on success or by onLoginFail; it can
     * also be set from outside.
     */
    private boolean loginFlow = false;
    /**
     * When true, showSwitchDialog builds its LoginDialog with false as the third argument;
     * startLogin clears it and startBind sets it.
     */
    private boolean bindFlow = false;
    /**
     * Computed in startLogin. It is true only when the account is not remembered, a stored account
     * exists and auto-login is on, which is exactly the case that leads to loginWithStoredAccount.
     * While it is true, completeLogin ends with VerifyManager.show instead of notifySuccess.
     */
    private boolean isFirstLogin;

    /**
     * Only one LoginDialog is kept; every method that shows one first dismisses and drops the
     * previous one.
     */
    private LoginDialog typeDialog;
    /**
     * LoginDialog2 used both as the auto-login prompt and as the final success prompt. Each use
     * replaces the previous instance.
     */
    private LoginDialog2 loginDialog;
    /**
     * Real-name verification prompt, replaced each time showVerifyDialog runs.
     */
    private ConfirmDialog2 verifyDialog;
    /**
     * Built by initPhoneAuth. startPhoneAuth treats null as "one-click login unavailable".
     */
    private PhoneNumberAuthHelper authHelper;
    /**
     * Kept so that startPhoneAuth can fetch the helper again with the same listener.
     */
    private TokenResultListener tokenListener;

    /**
     * Token from the most recent successful token callback; it is sent to loginByToken.
     */
    private String authToken;

    private LoginManager() {

    }

    /**
     * The null check is repeated inside the lock so that two threads that both passed
     * getInstance's unlocked check still end up sharing one instance.
     */
    private static LoginManager createInstance() {
        synchronized (LoginManager.class) {
            if (instance == null) {
                instance = new LoginManager();
            }
            return instance;
        }
    }

    /**
     * Fast path without locking; only the first callers, who see null, take the lock.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            return createInstance();
        }
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public RSActionCallback getLoginCallback() {
        return loginCallback;
    }

    public RSActionCallback getBindCallback() {
        return bindCallback;
    }

    public boolean isBindFlow() {
        return bindFlow;
    }

    public void setBindFlow(boolean bindFlow) {
        this.bindFlow = bindFlow;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isLoginFlow() {
        return loginFlow;
    }

    public void setLoginFlow(boolean loginFlow) {
        this.loginFlow = loginFlow;
    }

    public void setResultCallback(RSResultCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * Stores pwd in prefs. It then saves a non-visitor AccountInfo built from the current
     * SdkConfig names to both AccountStore and the local account records.
     */
    public void saveAccountWithPassword(String pwd) {
        AccountPrefs.setPassword(activity, pwd);
        AccountInfo info = new AccountInfo();
        info.setUserName(SdkConfig.userName);
        info.setAccountName(SdkConfig.visitorName);
        info.setPassword(pwd);
        info.setVisitor(false);
        AccountStore.saveAccount(activity, info);
        AccountRecords.saveLocal(activity, info);
    }

    /**
     * 绑定账号
     *
     * @param bindAccount    要绑定的账号
     * @param bindAccountPwd 绑定账号的密码
     */
    public void bindAccount(String bindAccount, String bindAccountPwd) {

        // The global config is updated first, so later reads see the bound account as both user
        // and visitor name and as not third-party.
        SdkConfig.userName = bindAccount;
        SdkConfig.visitorName = bindAccount;
        SdkConfig.thirdParty = false;

        AccountInfo info = new AccountInfo();
        info.setUserName(bindAccount);
        info.setAccountName(bindAccount);
        info.setPassword(bindAccountPwd);
        info.setVisitor(false);

        // clearLocal runs before saveLocal, so the new record is written after whatever the clear
        // removes.
        AccountRecords.clearLocal(activity);
        //保存本地账号
        AccountStore.saveAccount(activity, info);
        //保存账号列表
        AccountRecords.saveLocal(activity, info);

        // The only action on this confirm dialog is logout, so the game must log in again under
        // the bound account.
        DialogUtils.showConfirm(activity, "账号绑定成功，请重新登录游戏！", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                LoginManager.getInstance().logout();
            }
        });

        // toggleSoftInput flips the keyboard's current state, so it is called only when the input
        // method service exists and reports itself active.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive()) {
                // 切换软键盘显示状态
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 实名认证成功
     */
    public void showRealNameSuccess() {
        // Like bindAccount, confirming leads straight to logout so that the game logs in again.
        DialogUtils.showConfirm(activity, "实名认证成功，请重新登录游戏！", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                LoginManager.getInstance().logout();
            }
        });
    }

    /**
     * 注销登录
     */
    public void logout() {
        // Clears the in-memory flag, notifies the SDK core, hides the verification UI, then sends
        // an empty Bundle to resultCallback. Stored accounts and prefs are left as they are.
        loggedIn = false;

        SJoySdkCore.getInstance().notifyLogout();
        VerifyManager.getInstance().hide();
        if (resultCallback != null) {
            resultCallback.onSuccess(new Bundle());
        }
    }

    /**
     * 启动登录流程
     */
    public void startLogin(Activity context, RSActionCallback cb) {

        // Overwrites the shared activity and callback. A new startLogin replaces whatever an
        // earlier call or startBind set up.
        activity = context;
        loginFlow = true;
        bindFlow = false;

        loginCallback = cb;

        // Example: not remembered, a stored account present and auto-login on gives true. The same
        // combination below takes the silent loginWithStoredAccount branch.
        isFirstLogin = !AccountPrefs.isRemembered(activity) && AccountStore.loadAccount(activity) != null && AccountPrefs.isAutoLogin(activity);

        // Remembered with a stored account shows the switch dialog. Without a stored account the
        // login type decides: "1" starts visitor registration, "2" shows the default-account
        // dialog, "3" shows the password dialog, and any other value, including null, tries
        // one-click login.
        if (AccountPrefs.isRemembered(activity)) {
            if (AccountStore.loadAccount(activity) != null) {
                //显示切换登录
                showSwitchDialog(activity);
            } else {
                if ("1".equals(AccountPrefs.getLoginType(activity))) {
                    //游客登录
                    startVisitorRegister();
                } else if ("2".equals(AccountPrefs.getLoginType(activity))) {
                    //设置默认账号页
                    showDefaultAccountDialog(activity);
                } else {
                    if ("3".equals(AccountPrefs.getLoginType(activity))) {
                        //账号登录
                        showLoginDialog(activity);
                    } else {
                        //一键登录
                        startPhoneAuth(activity);
                    }
                }
            }
        } else {
            // Not remembered: a stored account logs in silently when auto-login is on and
            // otherwise shows the switch dialog. Without a stored account the same login-type
            // table applies as above.
            if (AccountStore.loadAccount(activity) != null) {
                if (AccountPrefs.isAutoLogin(activity)) {
                    //静默登录
                    loginWithStoredAccount(activity);
                } else {
                    //显示切换登录
                    showSwitchDialog(activity);
                }
            } else {
                if ("1".equals(AccountPrefs.getLoginType(activity))) {
                    //游客登录
                    startVisitorRegister();
                } else if ("2".equals(AccountPrefs.getLoginType(activity))) {
                    //设置默认账号页
                    showDefaultAccountDialog(activity);
                } else {
                    if ("3".equals(AccountPrefs.getLoginType(activity))) {
                        //账号登录
                        showLoginDialog(activity);
                    } else {
                        //一键登录
                        startPhoneAuth(activity);
                    }
                }
            }
        }
    }

    /**
     * 初始化一键登录
     */
    public void initPhoneAuth(Activity activity) {
        // Returns silently, leaving authHelper unset, when the secret key is empty, there is no
        // SIM card or there is no network. startPhoneAuth runs the same checks and falls back to
        // the password dialog.
        try {
            if (TextUtils.isEmpty(SdkConfig.clientSecretKey)) {
                return;
            }

            if (!DeviceUtils2.hasSimCard(activity)) {
                return;
            }

            if (!DeviceUtils2.isNetworkAvailable(activity)) {
                return;
            }

            // Token results arrive here from the auth helper for both successful and failed
            // attempts.
            tokenListener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String s) {
                    try {
                        TokenRet tokenRet = TokenRet.fromJson(s);
                        // This code is only logged and tracked; no state changes.
                        if ("600001".equals(tokenRet.getCode())) {
                            Logger2.log(TAG, "唤起授权页成功：" + s);
                            TrackReporter.trackSdkNodeLog(activity, "show_prefetch_pagenumber_index");
                        }
                        // The token is saved and loginByToken is posted to the UI thread because
                        // the callback may run elsewhere. The auth page is then closed and the
                        // listener detached.
                        if ("600000".equals(tokenRet.getCode())) {
                            Logger2.log(TAG, "获取token成功");
                            authToken = tokenRet.getToken();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginByToken(authToken);
                                }
                            });
                            authHelper.quitLoginPage();
                            authHelper.setAuthListener(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTokenFailed(String s) {
                    Logger2.log(TAG, "不支持认证：" + s);
                    try {
                        TokenRet failRet = TokenRet.fromJson(s);
                        // This code closes the page, detaches the listener, opens the password
                        // dialog and returns before the shared cleanup below.
                        if ("700001".equals(failRet.getCode())) {
                            authHelper.quitLoginPage();
                            authHelper.setAuthListener(null);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoginDialog(activity);
                                }
                            });
                            return;
                        }
                        // Any code other than 700000 and 700001 also falls back to the password
                        // dialog, while 700000 reports a cancel to loginCallback. Both of these
                        // cases reach the page close and listener detach after the try block.
                        if (!"700000".equals(failRet.getCode())) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoginDialog(activity);
                                }
                            });
                        }
                        if ("700000".equals(failRet.getCode())) {
                            loginCallback.onCancel("用户取消操作");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    authHelper.quitLoginPage();
                    authHelper.setAuthListener(null);
                }
            };

            // Maps the clicked control's code to 1 for 700001, 0 for 700002 and -1 otherwise, then
            // tracks the click by that result.
            AuthUIControlClickListener clickListener = new AuthUIControlClickListener() {
                @Override
                public void onClick(String code, Context context, String jsonObj) {
                    Logger2.log(TAG, "OnUIControlClick:code=" + code + "+ json:" + jsonObj);
                    int resultCode;
                    switch (code) {
                        case "700001":
                            resultCode = 1;
                            break;
                        case "700002":
                            resultCode = 0;
                            break;
                        default:
                            resultCode = -1;
                            break;
                    }
                    switch (resultCode) {
                        // Tracks the one-click button. A toast is shown when the JSON says the
                        // agreement checkbox is not checked.
                        case 0:
                            TrackReporter.trackSdkNodeLog(activity, "login_button_localnumber_oneclick");
                            try {
                                JSONObject jsonObject = new JSONObject(jsonObj);
                                if (!JsonUtils.getBoolean(jsonObject, "isChecked")) {
                                    ToastUtils.showShort(activity,
                                            activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_toast_agreement", activity)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            TrackReporter.trackSdkNodeLog(activity, "click_selectanother_loginmethod");
                            break;
                        default:
                            break;
                    }
                }
            };

            //初始化号码认证
            authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenListener);
            // Disables the helper's own reporter logging, sets the secret key and registers the
            // click listener. Any Throwable is swallowed, so authHelper may be left null or only
            // partly set up.
            authHelper.getReporter().setLoggerEnable(false);
            authHelper.setAuthSDKInfo(SdkConfig.clientSecretKey);
            authHelper.setUIClickListener(clickListener);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 一键登录
     */
    private void loginByToken(String token) {
        // The source is "1" while the stored login count is "0" and "2" afterwards. The same rule
        // appears in loginWithStoredAccount and startVisitorRegister, and completeLogin increments
        // the count.
        String source = "";

        if (AccountPrefs.getLoginCount(activity).equals("0")) {
            //新用户
            source = "1";
        } else {
            //老用户
            source = "2";
        }
        // The response is handed to completeLogin as the main login with no password. The inner
        // success only decrypts u_info again to track whether is_reg is "true".
        IdQueryApi.loginWithToken(activity, source, token, new HttpCallback() {
            @Override
            public void onSuccess(final HttpResponse response) {
                getInstance().completeLogin(activity, ApiUrls.oneClickRegUrl, response.body, null, true, new LoginCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            JSONObject object = new JSONObject(response.body);
                            JSONObject uinfo = null;
                            if (object.has("u_info")) {
                                uinfo = new JSONObject(CipherUtils.decrypt(object.getString("u_info"), AccountPrefs.getCipherKey(activity)));
                            }
                            if (uinfo.has("is_reg")) {
                                if (TextUtils.equals("true", uinfo.getString("is_reg"))) {
                                    TrackReporter.trackSdkNodeLog(activity, "login_button_localnumber_reg_done");
                                } else {
                                    TrackReporter.trackSdkNodeLog(activity, "login_button_localnumber_done");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(String errorMsg) {

                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                // A network failure reports to loginCallback if set, then clears loginFlow through
                // onLoginFail.
                if (loginCallback != null) {
                    loginCallback.onFailed(message);
                }
                LoginManager.getInstance().onLoginFail(activity, message, true);
            }
        });
    }

    /**
     * 一键认证
     */
    private void startPhoneAuth(Activity activity) {
        // Each precondition that fails sends the user to the password dialog instead of the
        // one-click page. These are the same checks as initPhoneAuth plus a null helper.
        try {
            if (TextUtils.isEmpty(SdkConfig.clientSecretKey)) {
                showLoginDialog(activity);
                return;
            }

            if (!DeviceUtils2.hasSimCard(activity)) {
                showLoginDialog(activity);
                return;
            }

            if (!DeviceUtils2.isNetworkAvailable(activity)) {
                showLoginDialog(activity);
                return;
            }

            if (authHelper == null) {
                showLoginDialog(activity);
                return;
            }

            //配置UI
            new QuickLoginConfigurator(authHelper, activity).configure();

            //显示授权页
            authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenListener);
            // The UI is configured and the helper fetched again with the stored tokenListener
            // before requesting a token with timeout argument 5000. The outcome arrives only
            // through tokenListener.
            authHelper.getLoginToken(activity, 5000);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            //引导至账号密码登录
            showLoginDialog(activity);
        }
    }

    /**
     * 手机快捷登录
     */
    private void showPhoneDialog(final Activity activity) {
        // Follows the same replace-then-show pattern as the other LoginDialog methods, with mode
        // "phone".
        if (typeDialog != null) {
            if (typeDialog.isShowing()) {
                typeDialog.dismiss();
            }
            typeDialog = null;
        }
        typeDialog = new LoginDialog(activity, "phone", true);
        typeDialog.showAnim(new BounceTopEnter())
                .dismissAnim(new ZoomOutExit())
                .show();
    }

    /**
     * 用户名密码登录弹窗
     */
    private void showLoginDialog(final Activity activity) {
        // Shared fallback target for every failed or unavailable one-click and silent-login path.
        if (typeDialog != null) {
            if (typeDialog.isShowing()) {
                typeDialog.dismiss();
            }
            typeDialog = null;
        }
        typeDialog = new LoginDialog(activity, "login", true);
        typeDialog.showAnim(new BounceTopEnter())
                .dismissAnim(new ZoomOutExit())
                .show();
    }

    /**
     * 账号切换
     */
    private void showSwitchDialog(final Activity activity) {
        // The third argument is the inverse of bindFlow, so during binding the switch dialog is
        // built with false, as in startBind.
        if (typeDialog != null) {
            if (typeDialog.isShowing()) {
                typeDialog.dismiss();
            }
            typeDialog = null;
        }
        typeDialog = new LoginDialog(activity, "switch", !bindFlow);
        typeDialog.showAnim(new BounceTopEnter())
                .dismissAnim(new ZoomOutExit())
                .show();
    }

    /**
     * 设置游戏默认账号
     */
    private void showDefaultAccountDialog(Activity activity) {
        // Shown by startLogin when the stored login type is "2".
        if (typeDialog != null) {
            if (typeDialog.isShowing()) {
                typeDialog.dismiss();
            }
            typeDialog = null;
        }
        typeDialog = new LoginDialog(activity, "default_account", true);
        typeDialog.showAnim(new BounceTopEnter())
                .dismissAnim(new ZoomOutExit())
                .show();
    }

    /**
     * 游客注册
     */
    private void startVisitorRegister() {
        // A captcha runs first; its capt_token and the new-or-old source are passed to
        // visitorRegister. The completeLogin callbacks are empty, so success and the final report
        // are handled inside completeLogin.
        CaptchaLauncher.launch(activity, "reg_visitor", new CaptchaCallback() {
            @Override
            public void onSuccess(Bundle data) {
                String tempToken = data.getString("capt_token");
                IdQueryApi.visitorRegister(activity, new HttpCallback() {
                    @Override
                    public void onSuccess(final HttpResponse response) {
                        LoginManager.getInstance().completeLogin(activity, ApiUrls.visitorRegUrl, response.body, null, true, new LoginCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailed(String errorMsg) {

                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Registration failure reports to loginCallback and then clears loginFlow.
                        loginCallback.onFailed(message);
                        LoginManager.getInstance().onLoginFail(activity, message, true);
                    }
                }, AccountPrefs.getLoginCount(activity).equals("0") ? "1" : "2", tempToken);
            }

            @Override
            public void onCancel() {
                // A captcha cancel is reported as a cancel, not as a failure.
                loginCallback.onCancel("用户取消");
                LoginManager.getInstance().onLoginFail(activity, "用户取消", true);
            }

            @Override
            public void onError(int code, String message) {
                // A captcha error is reported to loginCallback with the captcha's message.
                loginCallback.onFailed(message);
                LoginManager.getInstance().onLoginFail(activity, message, true);
            }
        });
    }

    /**
     * 获取本地缓存的账号密码，请求登录
     */
    private void loginWithStoredAccount(final Activity activity) {
        // The source follows the same "0" to "1", otherwise "2" rule as the other login requests.
        String source;
        if (AccountPrefs.getLoginCount(activity).equals("0")) {
            //新用户
            source = "1";
        } else {
            //老用户
            source = "2";
        }
        final AccountInfo info = AccountStore.loadAccount(activity);
        String credentials;
        try {
            // The stored user name and password are encrypted into the request payload. If that
            // fails, failure is reported and no dialog is shown.
            credentials = AccountStore.encryptAccountCredentials(activity, info
                    .getUserName(), info.getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
            loginCallback.onFailed("make request error.");
            return;
        }

        // 自动登录弹窗
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            loginDialog = null;
        }
        // The LoginDialog2 result decides the path: false sends the stored credentials, true drops
        // to the switch dialog.
        loginDialog = new LoginDialog2(activity, isFirstLogin, info.getUserName(), new LoginDialog2.DialogCallback() {

            @Override
            public void onResult(boolean needSwitch) {
                if (!needSwitch) {
                    IdQueryApi.loginWithCredentials(activity, new HttpCallback() {
                        @Override
                        public void onSuccess(final HttpResponse response) {
                            LoginManager.getInstance().completeLogin(activity, ApiUrls.loginUrl, response.body, info.getPassword(), true, new LoginCallback() {
                                @Override
                                public void onSuccess() {
                                    // startLogin reaches this method only when isFirstLogin is
                                    // true, so completeLogin ends with VerifyManager.show rather
                                    // than notifySuccess unless the flag was cleared meanwhile.
                                    // That is why success is reported to loginCallback here.
                                    LoginManager.getInstance().loggedIn = true;
                                    AccountPrefs.setLoggedIn(activity, true);
                                    LoginManager.getInstance().loginFlow = false;

                                    Bundle data = new Bundle();
                                    data.putString("uid", SdkConfig.uid);
                                    data.putString("uname", SdkConfig.userName);
                                    data.putString("vname", SdkConfig.visitorName);
                                    data.putString("token", SdkConfig.accessToken);
                                    LoginManager.getInstance().loginCallback.onSuccess(data);

                                    SdkEvents.notifyLogin();
                                }

                                @Override
                                public void onFailed(String errorMsg) {
                                    // Called by completeLogin only when parsing fails while
                                    // typeDialog is showing.
                                    LoginManager.getInstance().loginCallback.onFailed("data parse error.");
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // A failed silent login clears isFirstLogin and offers the password
                            // dialog; loginCallback is not called here.
                            LoginManager.getInstance().isFirstLogin = false;
                            showLoginDialog(activity);
                        }
                    }, credentials, source);
                } else {
                    // The user asked to switch accounts, so the switch dialog replaces the
                    // auto-login attempt.
                    LoginManager.getInstance().fallbackToSwitch(activity);
                }
            }
        });
        loginDialog.show();
    }

    /**
     * Clears isFirstLogin before showing the switch dialog, so a later completeLogin ends in
     * notifySuccess.
     */
    private void fallbackToSwitch(Activity activity) {
        isFirstLogin = false;
        showSwitchDialog(activity);
    }

    /**
     * 绑定账号
     */
    public void startBind(Activity context, RSActionCallback cb) {
        // Binding reuses the login dialogs in bind mode. Success and failure then go to
        // bindCallback through completeLogin and notifySuccess when isMainLogin is false.
        activity = context;
        loginFlow = true;
        isFirstLogin = false;
        bindFlow = true;

        bindCallback = cb;
        if (typeDialog != null) {
            if (typeDialog.isShowing()) {
                typeDialog.dismiss();
            }
            typeDialog = null;
        }

        // The switch dialog is shown only when both a non-empty account list and a stored account
        // exist; otherwise the password dialog is shown. Both are built with false as the third
        // argument.
        if (AccountRecords.getAccountList(activity) != null
                && !AccountRecords.getAccountList(activity).isEmpty()
                && AccountStore.loadAccount(activity) != null) {
            typeDialog = new LoginDialog(activity, "switch", false);
            typeDialog.showAnim(new BounceTopEnter())
                    .dismissAnim(new ZoomOutExit())
                    .show();
        } else {
            typeDialog = new LoginDialog(activity, "login", false);
            typeDialog.showAnim(new BounceTopEnter())
                    .dismissAnim(new ZoomOutExit())
                    .show();
        }
    }

    /**
     * Shared handler for every login response. It parses and stores the session, calls
     * callback.onSuccess, then runs the ID check, activation check, server dialogs and the final
     * report. Any exception in the synchronous part goes to the catch block.
     */
    public void completeLogin(final Activity activity, String url, String response, String pwd, final boolean isMainLogin, final LoginCallback callback) {
        // State and prefs are cleared before parsing, so a failed parse leaves no half-written
        // session from an earlier login.
        loggedIn = false;

        SdkConfig.reset();
        VerifyManager.getInstance().hide();
        String mpwd = "";
        AccountPrefs.setUid(activity, "");
        AccountPrefs.setUserName(activity, "");
        AccountPrefs.setVisitorName(activity, "");
        AccountPrefs.setPassword(activity, "");
        AccountPrefs.setThirdPartyFlag(activity, false);
        AccountPrefs.setAccessToken(activity, "");

        try {
            final JSONObject json = new JSONObject(response);

            // access_token is optional; SdkConfig.accessToken keeps whatever SdkConfig.reset left
            // if it is absent.
            if (json.has("access_token")) {
                SdkConfig.accessToken = json.getString("access_token");
            }

            JSONObject uinfo = null;
            // u_info is decrypted with the stored cipher key. uid, uname, vname and reg_type are
            // read with getString, so a missing field throws and ends in the failure path.
            if (json.has("u_info")) {
                SdkConfig.uInfo = json.getString("u_info");
                uinfo = new JSONObject(CipherUtils.decrypt(SdkConfig.uInfo, AccountPrefs.getCipherKey(activity)));
                SdkConfig.uid = uinfo.getString("uid");
                SdkConfig.userName = uinfo.getString("uname");
                SdkConfig.visitorName = uinfo.getString("vname");
                SdkConfig.regType = uinfo.getString("reg_type");

                // A server-supplied mpwd takes priority over the pwd argument.
                if (uinfo.has("mpwd")) {
                    mpwd = uinfo.getString("mpwd");
                }
                // bind_info is itself a JSON string, stored raw in SdkConfig and then parsed for
                // mobile, email and id.
                if (uinfo.has("bind_info")) {
                    String bindinfo = uinfo.getString("bind_info");
                    if (!TextUtils.isEmpty(bindinfo)) {
                        SdkConfig.bindInfo = bindinfo;

                        JSONObject bindjson = new JSONObject(bindinfo);
                        if (bindjson.has("mobile")) {
                            SdkConfig.mobile = bindjson.getString("mobile");
                        }
                        if (bindjson.has("email")) {
                            SdkConfig.email = bindjson.getString("email");
                        }

                        if (bindjson.has("id")) {
                            SdkConfig.idNumber = bindjson.getString("id");
                        }
                    }
                }
                // Registration tracking is sent only when UserLoginView.loginType is "7" or "4";
                // other login types send nothing here.
                if (uinfo.has("is_reg")) {
                    if (TextUtils.equals("true", uinfo.getString("is_reg"))) {
                        //回调新用户注册登录打点
                        if ("7".equals(UserLoginView.loginType)) {
                            TrackReporter.trackSdkNodeLog(activity, "login_button_qq_reg_done");
                        } else if ("4".equals(UserLoginView.loginType)) {
                            TrackReporter.trackSdkNodeLog(activity, "login_button_weixin_reg_done");
                        }
                    } else {
                        //回调老用户注册登录打点
                        if ("7".equals(UserLoginView.loginType)) {
                            TrackReporter.trackSdkNodeLog(activity, "login_button_qq_done");
                        } else if ("4".equals(UserLoginView.loginType)) {
                            TrackReporter.trackSdkNodeLog(activity, "login_button_weixin_done");
                        }
                    }
                }
            }
            // Example: silent login passes pwd "abc" and the server sends no mpwd, so "abc" is
            // saved. One-click and visitor logins pass null, so their saved password comes only
            // from mpwd.
            if (TextUtils.isEmpty(mpwd)) {
                mpwd = pwd;
            }

            AccountInfo info = new AccountInfo();
            info.setUserName(SdkConfig.userName);
            info.setAccountName(SdkConfig.visitorName);
            info.setPassword(mpwd);

            //保存账号
            if (SdkConfig.regType.equals("3")) {
                // reg_type "3" marks a third-party account: it is saved as a visitor in the
                // third-party records. Any other type goes to the local records as a non-visitor.
                SdkConfig.thirdParty = true;
                info.setVisitor(true);
                AccountRecords.saveThirdParty(activity, info);
            } else {
                SdkConfig.thirdParty = false;
                info.setVisitor(false);
                AccountRecords.saveLocal(activity, info);
            }

            // Prefs are rewritten from the freshly parsed config, replacing the blanks written at
            // the start.
            AccountPrefs.setUid(activity, SdkConfig.uid);
            AccountPrefs.setUserName(activity, SdkConfig.userName);
            AccountPrefs.setVisitorName(activity, SdkConfig.visitorName);
            AccountPrefs.setPassword(activity, mpwd);
            AccountPrefs.setThirdPartyFlag(activity, SdkConfig.thirdParty);
            AccountPrefs.setAccessToken(activity, SdkConfig.accessToken);
            AccountPrefs.setFirstLoginPending(activity, false);

            // The count is kept as a string. Example: "0" becomes "1", which switches later
            // requests from source "1" to "2". A non-numeric value makes parseInt throw and the
            // failure path runs.
            AccountPrefs.setLoginCount(activity, String.valueOf(Integer.parseInt(AccountPrefs.getLoginCount(activity)) + 1));

            AccountStore.saveAccount(activity, info);

            // float_icon is optional and is passed through unparsed to FloatIconManager.
            if (json.has("float_icon")) {
                FloatIconManager.updateFloatIcon(json.getString("float_icon"));
            }

            // The caller's hook runs once the account is saved, before the ID and activation steps
            // and before any final report.
            callback.onSuccess();

            // The Bundle captures the SdkConfig values as they are now, for the later asynchronous
            // notifySuccess.
            final Bundle data = new Bundle();
            data.putString("uid", SdkConfig.uid);
            data.putString("uname", SdkConfig.userName);
            data.putString("vname", SdkConfig.visitorName);
            data.putString("token", SdkConfig.accessToken);

            TrackReporter.trackSdkRunLog(activity, "login_success");

            // Each later step runs only when the previous one calls back: handleIdCard invokes the
            // listener, then ActiveChecker, then handleDialogs and the final report.
            handleIdCard(activity, uinfo, new ConfirmDialog2.ConfirmListener() {
                @Override
                public void onConfirm() {
                    String appActive = "";
                    try {
                        if (json.has("app_active")) {
                            appActive = json.getString("app_active");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ActiveChecker.check(activity, appActive, new ActiveChecker.ActiveCallback() {
                        @Override
                        public void onDone() {
                            handleDialogs(activity, json);

                            // When isFirstLogin is true (the silent-login path) success was
                            // already reported by the caller, so only VerifyManager is shown.
                            if (!LoginManager.getInstance().isFirstLogin) {
                                notifySuccess(activity, SdkConfig.visitorName, isMainLogin, data);
                            } else {
                                VerifyManager.getInstance().show();
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            // A parse failure is tracked as a format error for this url. The caller's hook is told
            // only when typeDialog is showing, then the main or bind callback fails.
            e.printStackTrace();
            Logger2.log(TAG, "login exception --> " + e.toString());
            TrackReporter.trackSdkResponseFormatError(activity, url);

            if (typeDialog != null) {
                if (typeDialog.isShowing()) {
                    callback.onFailed("data parse error.");
                }
            }

            if (isMainLogin) {
                loginCallback.onFailed("data parse error.");
            } else {
                bindCallback.onFailed("data parse error.");
            }
        }
    }

    /**
     * Replaces any existing verification prompt. force is passed to ConfirmDialog2 together with
     * the listener that continues the login chain.
     */
    private void showVerifyDialog(Activity activity, boolean force, ConfirmDialog2.ConfirmListener listener) {
        if (verifyDialog != null) {
            if (verifyDialog.isShowing()) {
                verifyDialog.dismiss();
            }
            verifyDialog = null;
        }

        verifyDialog = new ConfirmDialog2(activity, force, listener);
        verifyDialog.showAnim(new BounceBottomEnter())
                .dismissAnim(new ZoomOutExit())
                .dimEnabled(true)
                .show();
    }

    /**
     * Reads the id_card block of u_info and either shows a dialog that takes over the listener and
     * returns early, or falls through to call the listener directly. A parse error is caught and
     * the listener still runs.
     */
    private void handleIdCard(final Activity activity, JSONObject uinfo, final ConfirmDialog2.ConfirmListener listener) {
        try {
            if (uinfo != null && uinfo.has("id_card")) {
                JSONObject idobj = uinfo.getJSONObject("id_card");
                String idConfirm = JsonUtils.getString(idobj, "id_confirm");
                String verifyType = JsonUtils.getString(idobj, "verify_type");
                // The value read here is discarded.
                JsonUtils.getString(idobj, "login_game_time_limit");

                int age = JsonUtils.getInt(idobj, "age");
                String limit_login = JsonUtils.getString(idobj, "limit_login");
                SdkConfig.verifyType = verifyType;
                // limitLogin and hasAge are only ever set true here; they are never cleared in
                // this method.
                if (limit_login.equals("4")) {
                    SdkConfig.limitLogin = true;
                }
                if (age != 0) {
                    SdkConfig.hasAge = true;
                }

                // id_confirm "2" prepares VerifyManager and marks verification as required, then
                // continues to the code below.
                if (idConfirm.equals("2")) {
                    VerifyManager.getInstance().init(activity);

                    SdkConfig.verifyRequired = true;
                }

                // id_confirm "3" shows the stored real name and ID number in a forced dialog.
                // Login continues only when that dialog calls the listener.
                if (idConfirm.equals("3")) {
                    JSONObject object = JsonUtils.getJSONObject(idobj, "zxb_id_info");
                    String real_name = JsonUtils.getString(object, "real_name");
                    String id_number = JsonUtils.getString(object, "id_number");
                    ConfirmDialog2 dialog = new ConfirmDialog2(activity, true, listener);
                    dialog.showAnim(new BounceBottomEnter())
                            .dismissAnim(new ZoomOutExit())
                            .showIdInfo(true)
                            .setRealName(real_name)
                            .setIdNumber(id_number)
                            .dimEnabled(true)
                            .show();
                    return;
                }

                // For id_confirm "0": state "0" falls through; "1" and "4" show a forced prompt;
                // "2" shows an optional one; "3" marks a pending query and forces the prompt only
                // when force is "1". Any other state falls through.
                if (idConfirm.equals("0")) {
                    String state = idobj.getString("state");
                    if (state.equals("0")) {

                    } else if (state.equals("1")) {
                        showVerifyDialog(activity, true, listener);
                        return;
                    } else if (state.equals("2")) {
                        showVerifyDialog(activity, false, listener);
                        return;
                    } else if (state.equals("3")) {
                        SdkConfig.idQueryPending = true;
                        if (idobj.getString("force").equals("1")) {
                            showVerifyDialog(activity, true, listener);
                            return;
                        } else {
                            showVerifyDialog(activity, false, listener);
                            // In the non-forced "3" case, confirmPending is set and an
                            // OnLineManager listener shows the prompt again when a pushed result
                            // arrives.
                            SdkConfig.confirmPending = true;

                            // 等待在线审核结果后再次弹出认证框
                            OnLineManager.getInstance().setIdCardListener(new OnLineManager.IdCardListener() {
                                @Override
                                public void onIdCardResult(JSONObject jsonObject) {
                                    // Pushed state 1 shows a forced prompt and 2 an optional one.
                                    // State 3 uses confirm_state 1 or 2 the same way. These later
                                    // prompts get no-op listeners and use the activity field,
                                    // since they are not part of the login chain.
                                    int state = JsonUtils.getInt(jsonObject, "state");
                                    switch (state) {
                                        case 1:
                                            showVerifyDialog(LoginManager.this.activity, true, new ConfirmDialog2.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {

                                                }
                                            });
                                            break;
                                        case 2:
                                            showVerifyDialog(LoginManager.this.activity, false, new ConfirmDialog2.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {

                                                }
                                            });
                                            break;
                                        case 3:
                                            if (JsonUtils.getInt(jsonObject, "confirm_state") == 1) {
                                                showVerifyDialog(LoginManager.this.activity, true, new ConfirmDialog2.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {

                                                    }
                                                });
                                            } else if (JsonUtils.getInt(jsonObject, "confirm_state") == 2) {
                                                showVerifyDialog(LoginManager.this.activity, false, new ConfirmDialog2.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {

                                                    }
                                                });
                                            }
                                            break;
                                    }
                                }
                            });
                            return;
                        }
                    } else if (state.equals("4")) {
                        showVerifyDialog(activity, true, listener);
                        return;
                    }
                }

                // For id_confirm "1", a user aged 1 to 17 under login limiting sees the tips
                // dialog; login then continues. Age 0 is excluded.
                if (idConfirm.equals("1")) {
                    if (age < 18 && age > 0) {
                        if (SdkConfig.limitLogin) {
                            // 未成年且限制登录时提示
                            new OutlineTipsDialog(this.activity).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on every path without an early return, including after a caught exception, so
        // the chain is not left waiting.
        listener.onConfirm();
    }

    /**
     * Handles the optional dialog block: logined shows the login result using state "1" and its
     * url; mobile_bind with state 1 offers phone binding. Errors are swallowed so the final report
     * still follows.
     */
    private void handleDialogs(final Activity activity, JSONObject response) {
        try {
            if (response.has("dialog")) {
                JSONObject dialog = response.getJSONObject("dialog");
                if (dialog != null) {
                    if (dialog.has("logined")) {
                        JSONObject logined = dialog.getJSONObject("logined");
                        if (logined != null) {
                            String url = JsonUtils.getString(logined, "url");
                            String state = JsonUtils.getString(logined, "state");
                            DialogUtils.showLoginResult(activity, "1".equals(state), url);
                        }
                    }

                    if (dialog.has("mobile_bind")) {
                        JSONObject mobileInfo = dialog.getJSONObject("mobile_bind");
                        if (mobileInfo != null) {
                            int state = JsonUtils.getInt(mobileInfo, "state");
                            if (state == 1) {
                                new MobileBindDialog(activity)
                                        .setListener(new MobileBindDialog.MobileBindListener() {
                                            @Override
                                            public void onNo() {
                                                TrackReporter.trackSdkNodeLog(activity, "ball_phone_button_no");
                                            }

                                            @Override
                                            public void onYes() {
                                                TrackReporter.trackSdkNodeLog(activity, "ball_phone_button_yes");

                                                //判断是否设置过密码
                                                checkPasswordState(activity);
                                            }
                                        })
                                        .showAnim(new BounceBottomEnter())
                                        .dismissAnim(new ZoomOutExit())
                                        .dimEnabled(true)
                                        .show();
                                // Tracked right after the binding dialog is shown.
                                TrackReporter.trackSdkNodeLog(activity, "ball_phone_index");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * is_empty defaults to true when absent. false clears fToken and notifies login success
     * directly; true sends the server's pwd, or "" when absent, to verifyPassword.
     */
    private void checkPasswordState(final Activity activity) {
        IdQueryApi.queryPasswordState(activity, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    JSONObject json = new JSONObject(response.body);

                    boolean isEmpty = true;
                    if (json.has("is_empty")) {
                        isEmpty = json.getBoolean("is_empty");
                    }
                    String pwd = "";
                    if (json.has("pwd")) {
                        pwd = json.getString("pwd");
                    }
                    if (!isEmpty) {
                        ThirdPartySession.fToken = null;
                        SJoySdkCore.getInstance().notifyLoginSuccess();
                    } else {
                        verifyPassword(pwd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    TrackReporter.trackSdkResponseFormatError(activity, ApiUrls.checkEmptyPwdUrl);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Uses the activity field rather than the parameter for the toast.
                ToastUtils.showShort(LoginManager.this.activity, message);
            }
        });
    }

    /**
     * On success f_token and source type "Third" are stored in ThirdPartySession before the core
     * is notified. A JSONException while building the request shows a toast instead.
     */
    private void verifyPassword(String pwd) {
        try {
            SmsCodeApi.checkPassword(activity, pwd, new HttpCallback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    try {
                        JSONObject object = new JSONObject(response.body);
                        ThirdPartySession.fToken = object.getString("f_token");
                        ThirdPartySession.sourceType = "Third";
                        SJoySdkCore.getInstance().notifyLoginSuccess();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TrackReporter.trackSdkResponseFormatError(activity, ApiUrls.checkPwdUrl);
                        ToastUtils.showShort(activity, "校验密码服务端数据解析异常！");
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    ToastUtils.showShort(activity, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort(activity, "校验密码数据组装异常！");
        }
    }

    /**
     * The final step of a normal login. The LoginDialog2 is flagged when isFirstLogin is true or
     * the account is remembered. Choosing to switch drops to the switch dialog without any report;
     * otherwise state is set and the main or bind callback gets the data.
     */
    private void notifySuccess(final Activity activity, String visitorName, final boolean isMainLogin, final Bundle data) {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            loginDialog = null;
        }
        loginDialog = new LoginDialog2(activity, isFirstLogin || AccountPrefs.isRemembered(activity), visitorName, new LoginDialog2.DialogCallback() {

            @Override
            public void onResult(boolean needSwitch) {
                if (needSwitch) {
                    fallbackToSwitch(activity);
                    return;
                }
                loggedIn = true;
                AccountPrefs.setLoggedIn(activity, true);
                loginFlow = false;
                if (isMainLogin) {
                    loginCallback.onSuccess(data);
                } else {
                    bindCallback.onSuccess(data);
                }

                SdkEvents.notifyLogin();

                VerifyManager.getInstance().show();
            }
        });
        loginDialog.show();
    }

    /**
     * Only clears loginFlow and logs. Callers report to their callbacks themselves; the logged
     * "isLoginFlow" value is the isMainLogin argument.
     */
    public void onLoginFail(Activity activity, String errorMsg, boolean isMainLogin) {
        loginFlow = false;
        Logger2.log(TAG, "LoginFail --> \nerrorMsg --> " + errorMsg
                + "\nisLoginFlow --> " + isMainLogin
        );
    }

    /**
     * Clears loggedIn and dismisses and drops all three dialog references; callbacks, loginFlow
     * and stored prefs are left untouched.
     */
    public void  dismissAllDialogs() {
        loggedIn = false;

        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }
        typeDialog = null;

        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        loginDialog = null;

        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
        verifyDialog = null;
    }

    /**
     * Per-call hook for completeLogin. onSuccess runs after the account is saved; onFailed runs
     * only when parsing fails while typeDialog is showing.
     */
    public interface LoginCallback {

        void onSuccess();

        void onFailed(String errorMsg);
    }
}
