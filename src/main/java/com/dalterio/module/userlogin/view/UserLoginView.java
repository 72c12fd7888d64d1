/*
 * Runs the account-and-password login page. It inflates the layout, prefills the name and password
 * from the locally stored account list, and turns taps into calls on a LoginPresenter. Two text
 * watchers and the autoFilled and pwdAutoFilled flags keep a stored password only while the fields
 * still hold that stored account, and empty it once the user starts editing it by hand. The QQ and
 * WeChat buttons go through a Umeng auth listener to a third-party login. The visitor button
 * starts the PhoneNumberAuthHelper flow, where initAuth must build the listeners and helper before
 * fetchLoginToken asks for a token, or it falls back to the "phone" page.
 */
package com.dalterio.module.userlogin.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.orhanobut.logger.Logger;
import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.config.UrlConfig;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.DensityUtils;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.StringEncoder;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceTopEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.common.CommonWebActivity;
import com.dalterio.module.login.AccountPopup;
import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.LoginDialog;
import com.dalterio.module.login.LoginManager;
import com.dalterio.module.login.QuickLoginConfigurator;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.mvp.contract.LoginPresenter;
import com.dalterio.module.login.mvp.contract.LoginViewCallback;
import com.dalterio.module.login.presenter.LoginPresenterImpl;
import com.dalterio.module.login.view.base.BaseLoginView;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.model.MUmengConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page shown inside a page controller (mPageController). createView must bind the view fields
 * before initListeners uses them, and close or reset detaches the presenter when the page is
 * closed.
 */
public class UserLoginView extends BaseLoginView implements LoginViewCallback {

    private final String logTag = "UserLoginView";
    private EditText userNameEdit;
    private EditText passwordEdit;
    private ImageButton clearButton;
    private ImageButton eyesButton;
    private ImageButton extendButton;
    private Button loginButton;
    private Button qqButton;
    private Button wechatButton;
    private Button visitorButton;
    private TextView findPwdText;
    private TextView registerText;
    private ImageView needHelpImg;
    private ImageView normalPeopleImg;
    private ImageView lockImg;
    /**
     * True while the password field uses the visible-password input type. Every path that refills
     * or re-hides the password sets it back to false, so the eye icon and the input type stay in
     * step.
     */
    private boolean passwordVisible;
    private LoginDialog dialog;
    private View nameLine;
    private AccountPopup accountPopup;
    /**
     * Snapshot of the stored accounts, read once in initListeners. The name watcher and the popup
     * use this list, while the popup's onDismiss reads the store again.
     */
    private ArrayList<AccountInfo> accountList;

    private LoginPresenter presenter;

    /**
     * Both flags are true while the fields hold values taken from the stored account list. They
     * are cleared on the first manual edit, by the clear button, when a typed name stops
     * matching, or when the popup deletes the last account; the eye clears the password flag.
     */
    private boolean autoFilled;
    private boolean pwdAutoFilled;
    /**
     * Built in initAuth and passed to both PhoneNumberAuthHelper.getInstance calls, so initAuth
     * must run before fetchLoginToken.
     */
    private TokenResultListener tokenListener;
    private PhoneNumberAuthHelper authHelper;
    /**
     * Last token received with the success code in onTokenSuccess; it is handed to quickLogin on
     * the UI thread.
     */
    private String token;
    /**
     * Id used to build the help page URL. It stays empty until requestHelpId gets an "id" from a
     * successful response.
     */
    private String helpId = "";

    /**
     * Public static, so it outlives this page. It is set to "7" for QQ or "4" for WeChat just
     * before thirdLogin, starts as an empty string, and reset sets it to null.
     */
    static public String loginType = "";
    /**
     * Closing goes through reset so that the static loginType is cleared and the presenter is
     * detached before the base class closes the page.
     */
    @Override
    public Object close() {
        return reset();
    }

    public UserLoginView(Activity activity, LoginConfig controller) {
        super(activity, controller);
        // The presenter is given this view as its callback target, and initListeners later calls
        // presenter.start().
        this.setPresenter(new LoginPresenterImpl(this));
    }

    /**
     * 第三方授权回调
     */
    private UMAuthListener createAuthListener() {
        // A new listener is built for each QQ or WeChat tap. Loading is shown on start and hidden
        // again by onComplete, onError and onCancel.
        return new UMAuthListener(){
            /**
             * 授权开始的回调
             * @param platform 平台名称
             */
            @Override
            public void onStart(SHARE_MEDIA platform) {
                Logger.i(platform.toString() + "授权开始");
                showLoading();
            }

            /**
             * 授权成功的回调
             * @param platform 平台名称
             * @param action 行为序号，开发者用不上
             * @param data 用户资料返回
             */
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                hideLoading();
                // With null data the loading indicator has already been hidden and nothing else
                // happens, so no login is attempted.
                if (data != null) {
                    String openId = data.get("openid");//openid
                    String unionId = data.get("unionid");//unionid
                    String uid = data.get("uid");//uid
                    String name = data.get("name");//名称
                    String gender = data.get("gender");//性别描述
                    String iconUrl = data.get("iconurl");//头像地址
                    Logger.i(platform.toString() + "授权成功: openid:" + openId);
                    Logger.i(platform.toString() + "授权成功: unionid:" + unionId);
                    Logger.i(platform.toString() + "授权成功: uid:" + uid);
                    Logger.i(platform.toString() + "授权成功: name:" + name);
                    Logger.i(platform.toString() + "授权成功: gender:" + gender);
                    Logger.i(platform.toString() + "授权成功: iconUrl:" + iconUrl);

                    // A JSONException only prints a stack trace, so thirdLogin still gets whatever
                    // fields were put before the failure. Only the name is passed through
                    // StringEncoder.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("openid", openId);
                        obj.put("unionid", unionId);
                        obj.put("uid", uid);
                        obj.put("name", StringEncoder.encode(name));
                        obj.put("gender", gender);
                        obj.put("iconurl", iconUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The union id and the JSON profile go to thirdLogin with the same code stored
                    // in loginType. Any platform other than QQ and WEIXIN is logged but not logged
                    // in.
                    if (SHARE_MEDIA.QQ == platform) {
                        loginType = "7";
                        presenter.thirdLogin(unionId, obj.toString(), "7");
                    } else if (SHARE_MEDIA.WEIXIN == platform) {
                        loginType = "4";
                        presenter.thirdLogin(unionId, obj.toString(), "4");
                    }
                }
            }

            /**
             * 授权失败的回调
             * @param platform 平台名称
             * @param action 行为序号，开发者用不上
             * @param t 错误原因
             */
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Logger.i("授权失败："+t.getMessage());
                hideLoading();
                // Only this exact error text (the app is not installed) gives the "register to log
                // in" toast. Every other message falls back to visitor login, including a null
                // message, because equals(null) is false.
                if ("错误码：2008 错误信息：没有安装应用".equals(t.getMessage())) {
                    ToastUtils.showShort(mActivity.getApplicationContext(), "未安装该应用，请注册登录!");
                } else {
                    ToastUtils.showShort(mActivity.getApplicationContext(), "第三方登录授权失败，使用游客登录");
                    presenter.visitorLogin();
                    // Loading is shown again here because it was hidden at the top of onError, and
                    // the visitor login request is now in flight.
                    showLoading();
                }
            }

            /**
             * 授权取消的回调
             * @param platform 平台名称
             * @param action 行为序号，开发者用不上
             */
            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Logger.i(platform.toString() + "授权取消");
                hideLoading();
            }
        };
    }
    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected View createView() {
        // Layout and view ids are looked up by resource name through ResUtils, so a renamed
        // resource shows up as a failed lookup, not a compile error.
        View contentView = LayoutInflater.from(mActivity).inflate(ResUtils.getLayoutId("rsdk_user_login_layout",mActivity), null);
        extendButton = contentView.findViewById(ResUtils.getId("rsdk_user_login_extends_ibtn",mActivity));
        clearButton = contentView.findViewById(ResUtils.getId("rsdk_user_name_clear_btn",mActivity));
        eyesButton = contentView.findViewById(ResUtils.getId("rsdk_user_login_eyes_ibtn",mActivity));
        loginButton = contentView.findViewById(ResUtils.getId("rsdk_user_login_login_btn",mActivity));
        qqButton = contentView.findViewById(ResUtils.getId("rsdk_user_login_qq_btn",mActivity));
        wechatButton = contentView.findViewById(ResUtils.getId("rsdk_user_login_wechat_btn",mActivity));
        visitorButton = contentView.findViewById(ResUtils.getId("rsdk_user_login_visitor_btn",mActivity));
        findPwdText = contentView.findViewById(ResUtils.getId("rsdk_user_find_pwd_btn",mActivity));
        registerText = contentView.findViewById(ResUtils.getId("rsdk_user_login_registr_btn",mActivity));
        userNameEdit = contentView.findViewById(ResUtils.getId("rsdk_user_login_user_name_et",mActivity));
        passwordEdit = contentView.findViewById(ResUtils.getId("rsdk_user_login_user_pwd_et",mActivity));
        nameLine = contentView.findViewById(ResUtils.getId("rsdk_user_login_user_name_line",mActivity));
        normalPeopleImg = contentView.findViewById(ResUtils.getId("rsdk_user_login_normal_people_img",mActivity));
        needHelpImg = contentView.findViewById(ResUtils.getId("rsdk_user_need_help",mActivity));
        lockImg = contentView.findViewById(ResUtils.getId("rsdk_user_login_lock_img",mActivity));
        return contentView;
    }

    @Override
    protected void initListeners() {
        // A switch value of "0" hides the visitor button. Any other value leaves the button as the
        // layout defines it.
        if (AccountPrefs.getVisitorLoginSwitch(mActivity).equals("0")) {
            visitorButton.setVisibility(View.GONE);
        }
        // The presenter is started before the fields are set up and before any listener is
        // attached.
        presenter.start();


        userNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        userNameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        needHelpImg.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        eyesButton.setVisibility(View.INVISIBLE);

        // The fields are filled before the text watchers are added below, so this first setText
        // triggers no watcher. The first stored account (index 0) is used as the default.
        accountList = AccountRecords.getAccountList(mActivity);
        if (accountList == null || accountList.isEmpty()) {
            // 无账号信息
            userNameEdit.getText().clear();
            passwordEdit.getText().clear();
            extendButton.setVisibility(View.GONE);
        } else {
            // 已存有账号信息
            autoFilled = true;
            pwdAutoFilled = true;
            userNameEdit.setText(accountList.get(0).getUserName());
            passwordEdit.setText(accountList.get(0).getPassword());
            // The cursor is put at the end of the name so the user can keep typing after it.
            userNameEdit.setSelection(userNameEdit.getText().length());

            extendButton.setVisibility(View.VISIBLE);
            extendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(extendButton.getWindowToken(), 0);
                    // The dropdown is given the width of the name underline, and the keyboard is
                    // hidden first so the popup is not covered by it.
                    accountPopup = new AccountPopup(mActivity, nameLine.getWidth(), accountList, false, new AccountPopup.AccountSelectListener() {
                        @Override
                        public void onSelect(AccountInfo accountInfo) {
                            // Setting the name fires the watcher, which fills the matching
                            // password. The password is hidden again, with its eye icon and
                            // passwordVisible.
                            userNameEdit.setText(accountInfo.getUserName());
                            clearButton.setVisibility(View.GONE);
                            passwordVisible = false;
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            eyesButton.setImageResource(ResUtils.getDrawableId("rsdk_user_eyes_close", mActivity));
                            loginButton.setFocusable(true);
                            loginButton.setFocusableInTouchMode(true);
                            loginButton.requestFocus();
                        }

                        @Override
                        public void onDismiss() {
                            // Reads the store again, not accountList, so accounts removed in the
                            // popup are seen. An empty store hides the dropdown and clears both
                            // fields and the autofill flags.
                            if (AccountRecords.getAccountList(mActivity) == null || AccountRecords.getAccountList(mActivity).isEmpty()) {
                                extendButton.setVisibility(View.GONE);
                                userNameEdit.getText().clear();
                                passwordEdit.getText().clear();
                                autoFilled = false; pwdAutoFilled = false;
                            }
                        }

                        @Override
                        public void onDefaultChanged(AccountInfo accountInfo) {
                            // The name is set first, which fires the watcher and may fill in the
                            // password. The password is then set directly so that it matches this
                            // account even if the watcher found no match.
                            userNameEdit.setText(accountInfo.getUserName());
                            userNameEdit.setSelection(userNameEdit.getText().length());
                            passwordEdit.setText(accountInfo.getPassword());
                            passwordEdit.setSelection(passwordEdit.getText().length());
                        }

                    });
                    // The popup is anchored to the name underline with a horizontal offset of 15
                    // dp turned into pixels.
                    accountPopup.showAt(nameLine, DensityUtils.dpToPx(mActivity, 15.0F), 0);
                }
            });
        }

        userNameEdit.addTextChangedListener(new TextWatcher() {

            // Shows or hides the clear button as the name becomes empty or not, and swaps the
            // password in or out to match stored accounts.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 用户名变化时更改密码一栏，隐藏“清除”按钮
                if (s.length() == 0) clearButton.setVisibility(View.GONE);
                else {
                    clearButton.setVisibility(View.VISIBLE);
                    // Example with accounts [alice/pw1, bob/pw2] and the fields autofilled with
                    // alice. Deleting the last letter gives s = "alic" with start = 4. alice does
                    // not match, start is not 0 and both flags are true, so the password is
                    // emptied and both flags are cleared. The check against bob then does nothing.
                    if (accountList != null) {
                        for (AccountInfo a : accountList) {
                            // A full match fills that account's password and hides it again. The
                            // password setText replaces the text from position 0, so the password
                            // watcher ignores it. The early return stops the scan at the first
                            // matching account.
                            if (TextUtils.equals(s, a.getUserName())) { // 在本地存储匹配账号
                                passwordEdit.setText(a.getPassword());
                                passwordVisible = false;
                                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                eyesButton.setImageResource(ResUtils.getDrawableId("rsdk_user_eyes_close", mActivity));
                                autoFilled = true;
                                pwdAutoFilled = true;
                                return;
                            } else if (start != 0 && autoFilled && pwdAutoFilled) { // 用户手动编辑用户名
                                passwordEdit.setText("");
                                autoFilled = false;
                                pwdAutoFilled = false;
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // setText and any edit at position 0 arrive here with start = 0 and are ignored,
                // so filling or emptying the field in code never clears it. The setText("") below
                // also comes back here and returns at once.
                if (start == 0) return;
                // Example: an autofilled "pw1" and the user types "x" at position 3. start is 3,
                // so the whole field is emptied and the flag is cleared, and the next characters
                // the user types are kept.
                if (pwdAutoFilled) {
                    pwdAutoFilled = false;
                    passwordEdit.setText("");
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The clear button is shown on focus only when there is text, and it is always hidden when
        // focus leaves. The icon shows the focus state.
        userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if (!TextUtils.isEmpty(userNameEdit.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    normalPeopleImg.setImageResource(ResUtils.getDrawableId("rsdk_user_people_select", mActivity));
                } else {
                    clearButton.setVisibility(View.GONE);
                    normalPeopleImg.setImageResource(ResUtils.getDrawableId("rsdk_user_people", mActivity));
                }
            }
        });

        // The eye button is only visible while the password field has focus. INVISIBLE keeps its
        // space in the layout.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    eyesButton.setVisibility(View.VISIBLE);
                    lockImg.setImageResource(ResUtils.getDrawableId("rsdk_user_pwd_select", mActivity));
                } else {
                    eyesButton.setVisibility(View.INVISIBLE);
                    lockImg.setImageResource(ResUtils.getDrawableId("rsdk_user_pwd", mActivity));
                }
            }
        });

        needHelpImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                // helpId is passed to buildIdUrl as it stands, so before requestHelpId succeeds it
                // is the empty default.
                it.putExtra("webUrl", RequestParams.buildIdUrl(mActivity, UrlConfig.HELP_URL, helpId));
                it.setClass(mActivity, CommonWebActivity.class);
                mActivity.startActivity(it);
            }
        });

        // Both fields are emptied and the flags cleared, so the next typed name is matched against
        // stored accounts from scratch. Focus moves back to the name field.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.getText().clear();
                userNameEdit.getText().clear();
                userNameEdit.setFocusable(true);
                userNameEdit.setFocusableInTouchMode(true);
                userNameEdit.requestFocus();
                // 置空自动填充相关标志位
                autoFilled = false;
                pwdAutoFilled = false;
            }
        });

        eyesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and sets the matching input type and icon.
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eyesButton.setImageResource(ResUtils.getDrawableId("rsdk_user_eyes_open", mActivity));
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eyesButton.setImageResource(ResUtils.getDrawableId("rsdk_user_eyes_close", mActivity));
                }
                // While the field is still autofilled, a toggle empties it, so a stored password
                // is not shown in clear text. The password flag is cleared with it, so what the
                // user types next is kept.
                if (autoFilled && pwdAutoFilled) { passwordEdit.setText(""); pwdAutoFilled = false; }
                // Changing the input type or the text can move the cursor, so it is put back at
                // the end.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed before they reach the presenter, so leading or trailing
                // spaces in a password are not sent.
                String userName = userNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                TrackReporter.trackSdkNodeLog(mActivity, "login_button_submit");
                presenter.login(userName, password);
                // Loading is shown after the login request is handed to the presenter.
                showLoading();
            }
        });
        // MUmengConfig flags decide whether each third-party button is shown. A hidden button
        // never gets a click listener.
        if (MUmengConfig.isShowQQ) {
            qqButton.setVisibility(View.VISIBLE);
            qqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks Umeng for the user's QQ platform info. The result arrives in the
                    // listener built by createAuthListener, which may start thirdLogin.
                    UMShareAPI.get(mActivity).getPlatformInfo(mActivity, SHARE_MEDIA.QQ, createAuthListener());
                    TrackReporter.trackSdkNodeLog(mActivity, "login_button_qq");
                }
            });
        } else {
            qqButton.setVisibility(View.GONE);
        }

        if (MUmengConfig.isShowWX) {
            wechatButton.setVisibility(View.VISIBLE);
            wechatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UMShareAPI.get(mActivity).getPlatformInfo(mActivity, SHARE_MEDIA.WEIXIN, createAuthListener());
                    TrackReporter.trackSdkNodeLog(mActivity, "login_button_weixin");
                }
            });
        } else {
            wechatButton.setVisibility(View.GONE);
        }

        visitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mActivity, "click_oneclick");
                // The one-tap phone flow is only tried with a non-empty client secret key, a SIM
                // card and mobile network enabled. If any check fails, the user gets a toast and
                // is sent to the "phone" page.
                if (!TextUtils.isEmpty(SdkConfig.clientSecretKey) && DeviceUtils2.hasSimCard(MsdkManager.sContext) && DeviceUtils2.isMobileNetworkEnabled(MsdkManager.sContext)) {
                    try {
                        // MsdkManager.sContext is cast to Activity here, so a non-Activity context
                        // throws and lands in the catch below.
                        initAuth((Activity) MsdkManager.sContext);
                        fetchLoginToken((Activity) MsdkManager.sContext);

                    } catch (Throwable t) {
                        t.printStackTrace();
                        // When either context is null the method returns without switching pages,
                        // since the toast needs both.
                        if (MsdkManager.sContext != null && mActivity != null) {
                            ToastUtils.showShort(MsdkManager.sContext,mActivity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_toast_tips",mActivity)));
                        }else{
                            return;
                        }
                        // After a failed setup or token request, the user is switched to the
                        // "phone" page.
                        mPageController.switchPage("phone");
                    }
                } else {
                    ToastUtils.showShort(MsdkManager.sContext,mActivity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_toast_tips",mActivity)));
                    mPageController.switchPage("phone");
                }
            }
        });

        findPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击登录页忘记密码
                TrackReporter.trackSdkNodeLog(mActivity, "login_button_forget");
                // Switches the page controller to the "pwdMain" page.
                mPageController.switchPage("pwdMain");

            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mActivity, "click_textlogin");
                mPageController.switchPage("phone");
            }
        });

    }

    /**
     * Called by close. loginType is set to null, not to its initial empty string, and the
     * presenter is detached before the base close runs. The return value is cast to this type.
     */
    public UserLoginView reset() {
        loginType = null;
        presenter.detach();
        return (UserLoginView) super.close();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onShowTagged(String tag) {
        super.onShowTagged(tag);
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void requestHelpId(String tag) {
        // A GONE help icon means no help id request has succeeded yet, so once the icon is shown,
        // later calls send no request.
        if (View.GONE == this.needHelpImg.getVisibility()) {
            TrackReporter.trackSdkReportError(mActivity, new RSHttpCallback() {
                @Override
                public void onSuccess(String body) {
                    JSONObject response;
                    try {
                        response = new JSONObject(body);
                    } catch (JSONException e) {
                        return;
                    }
                    // An unparsable body is ignored. On code 200 the icon is shown even when there
                    // is no "id", and helpId then keeps its old value.
                    if (200 == response.optInt("code")) {
                        if (response.optJSONObject("data") != null) {
                            try {
                                JSONObject jsonObject = response.getJSONObject("data");
                                if (jsonObject.has("id")) {
                                    helpId = jsonObject.getString("id");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Making the icon visible here also makes the GONE check above skip any
                        // later request.
                        needHelpImg.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFail(int errorCode, String error) {

                }
            });
        }
    }


    /**
     * Sets up the auth SDK for one visitor tap: a token listener, a UI click listener, and an
     * authHelper configured with the secret key and the click listener. fetchLoginToken then uses
     * both the helper and tokenListener.
     */
    private void initAuth(final Activity activity){
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                // Any dialog held by the page controller is dismissed before the token result is
                // handled.
                if (mPageController.getDialog() != null && mPageController.getDialog().isShowing()) {
                    mPageController.getDialog().dismiss();
                }
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // Per the comments, 600001 only means the auth page was shown; it is logged
                    // and tracked, and the helper is not released. Only 600000 carries the token.
                    if ("600001".equals(tokenRet.getCode())) {//唤起授权页成功
                        Logger2.log(logTag, "唤起授权页成功：" + s);
                        TrackReporter.trackSdkNodeLog(activity, "show_prefetch_pagenumber_index");
                    }
                    if ("600000".equals(tokenRet.getCode())) {
                        Logger2.log(logTag, "获取token成功");
                        token = tokenRet.getToken();
                        // The presenter call is posted to the activity's UI thread. The presenter
                        // null check runs there, when the Runnable executes.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null) {
                                    ((LoginPresenterImpl)presenter).quickLogin(token);
                                }
                            }
                        });
                        // After a token, the SDK login page is closed and the listener removed, so
                        // no further result reaches this listener.
                        authHelper.quitLoginPage();
                        authHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String s) {// 700001：切换其他登录方式；700000：用户返回
                Logger2.log(logTag, "不支持认证：" + s);
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // 700001 (switch to another login method) opens a LoginDialog on the "login"
                    // page, passing whether this is not the bind flow. It then releases the helper
                    // itself and returns, which skips the release at the end.
                    if ("700001".equals(tokenRet.getCode())) {
                        if (mPageController.getDialog() != null) {
                            if (mPageController.getDialog().isShowing()) {
                                mPageController.getDialog().dismiss();
                            }
                            dialog = null;
                        }
                        // The new dialog is kept in the dialog field, replacing any earlier one.
                        dialog = new LoginDialog(activity, "login", !LoginManager.getInstance().isBindFlow());
                        dialog
                                .showAnim(new BounceTopEnter())
                                .dismissAnim(new ZoomOutExit())
                                .show();
                        authHelper.quitLoginPage();
                        authHelper.setAuthListener(null);
                        return;
                    }else if(!"700000".equals(tokenRet.getCode())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showShort(activity, activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_toast_tips", activity)));
                                if (mPageController.getDialog() != null) {
                                    if (mPageController.getDialog().isShowing()) {
                                        mPageController.getDialog().dismiss();
                                    }
                                    dialog = null;
                                }
                                dialog = new LoginDialog(activity, "phone", !LoginManager.getInstance().isBindFlow());
                                dialog
                                        .showAnim(new BounceTopEnter())
                                        .dismissAnim(new ZoomOutExit())
                                        .show();

                            }
                        });
                    }
                    // 700000 (user went back) reports a cancel to the bind callback in the bind
                    // flow, and to the login callback otherwise.
                    if ("700000".equals(tokenRet.getCode())) {
                        //点击返回
                        if (!LoginManager.getInstance().isBindFlow()) {
                            LoginManager.getInstance().getLoginCallback().onCancel("用户取消操作");
                        } else {
                            LoginManager.getInstance().getBindCallback().onCancel("用户取消操作");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after every failure code except 700001, and also after a parse
                // exception, so the SDK page is closed in all of those cases.
                authHelper.quitLoginPage();
                authHelper.setAuthListener(null);
            }
        };

        AuthUIControlClickListener listener = new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                Logger2.log(logTag, "OnUIControlClick:code=" + code+ "+ json:"+jsonObj);
                // Codes 700001 and 700002 map to events 1 and 0. Any other code leaves -1, and the
                // second switch then does nothing.
                int eventType = -1;
                switch (code) {
                    case "700001":// 点击切换按钮:
                        eventType = 1;
                        break;
                    case "700002": // 点击登录按钮事件
                        eventType = 0;
                        break;
                }

                switch (eventType) {
                    //点击登录按钮:
                    case 0:
                        TrackReporter.trackSdkNodeLog(activity, "login_button_localnumber_oneclick");
                        try {
                            // The SDK passes the agreement checkbox state as JSON. If it cannot be
                            // read, the stack trace is printed and no toast is shown.
                            boolean isChecked = JsonUtils.getBoolean(new JSONObject(jsonObj), "isChecked");
                            // Unchecked shows the agreement toast. Both return and break end the
                            // method, so the check only decides whether that toast appears.
                            if(!isChecked){
                                ToastUtils.showShort(activity,activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_toast_agreement",activity)));
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    //点击切换按钮:
                    case 1:
                        TrackReporter.trackSdkNodeLog(activity, "click_selectanother_loginmethod");
                        break;
                }
            }
        };
        // The helper is built from the activity with the token listener. SDK logging is turned
        // off, then the key and the click listener are set.
        authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenListener);
        // 关闭SDK日志
        authHelper.getReporter().setLoggerEnable(false);
        // 设置认证SDK密钥
        authHelper.setAuthSDKInfo(SdkConfig.clientSecretKey);
        // 设置登录界面的点击回调
        authHelper.setUIClickListener(listener);
    }

    private void fetchLoginToken(Activity activity){
        // The configurator sets up the login page on the helper created by initAuth.
        QuickLoginConfigurator configurator = new QuickLoginConfigurator(authHelper,mActivity);
        configurator.configure();
        // The helper is fetched again with the application context and the same tokenListener, and
        // that instance requests the token.
        authHelper = PhoneNumberAuthHelper.getInstance(mActivity.getApplicationContext(), tokenListener);
        // Starts the token request. Results come back through tokenListener as onTokenSuccess or
        // onTokenFailed.
        authHelper.getLoginToken(activity, 5000);
    }
}
