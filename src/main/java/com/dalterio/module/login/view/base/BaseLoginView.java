/*
 * Base for each page of the login dialog. getView() builds the view lazily and once: createView(),
 * then initListeners(). It also gives pages helpers: name-based resource lookup through ResUtils,
 * a loading dialog, toasts, a back action, the agreement links, and verification-code sending with
 * a countdown. Pages hold no dialog themselves; they switch pages and reach the dialog through the
 * shared LoginConfig. onHide() and close() hide the loading dialog, and close() also cancels any
 * countdown.
 */
package com.dalterio.module.login.view.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.module.captcha.CaptchaCallback;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.module.login.mvp.contract.LoginViewCallback;

import java.util.HashMap;

/**
 * 登录弹窗中的一个页面。LoginConfig 创建页面后调用 getView（createView 后 initListeners）。
 */
public abstract class BaseLoginView implements LoginViewCallback {

    protected Activity mActivity;
    protected LoginConfig mPageController;
    private View mView;
    /**
     * Created on the first showLoading() and reused. It is not cancelable, so the user cannot
     * dismiss it while a request is pending.
     */
    private ProgressDialog loading;
    /**
     * The countdown from the most recent startTimer(); close() cancels it.
     */
    private CountDownTimer timer;

    public BaseLoginView(Activity activity, LoginConfig controller) {
        mActivity = activity;
        mPageController = controller;
    }

    protected abstract View createView();

    protected abstract void initListeners();

    /**
     * Later calls return the same view, and initListeners() does not run again.
     */
    public View getView() {
        if (mView == null) {
            // mView is assigned before initListeners(), so find() works there but not inside
            // createView().
            mView = createView();
            initListeners();
        }
        return mView;
    }

    public Object close() {
        hideLoading();
        if (timer != null) {
            timer.cancel();
        }
        return this;
    }

    public void onShow() {
    }

    /**
     * The tag is ignored; this behaves like onShow().
     */
    public void onShowTagged(String tag) {
        onShow();
    }

    public void onHide() {
        hideLoading();
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    public void showLoading() {
        if (loading == null) {
            loading = new ProgressDialog(mActivity);
            loading.setMessage(ResUtils.getString("rsdk_user_loading", mActivity));
            loading.setCancelable(false);
        }
        loading.show();
    }

    @Override
    public void hideLoading() {
        // The isShowing check makes calls harmless when nothing is shown.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    @Override
    public void dismissDialog() {
        // The dialog is checked for null and for being shown before dismiss.
        if (mPageController.getDialog() != null && mPageController.getDialog().isShowing()) {
            mPageController.getDialog().dismiss();
        }
    }

    @Override
    public void requestHelpId(String tag) {
    }

    protected View inflate(String layout) {
        return LayoutInflater.from(mActivity).inflate(ResUtils.getLayoutId(layout, mActivity), null);
    }

    protected <T extends View> T find(String id) {
        // The id is looked up by resource name at run time, and the result is cast to whatever
        // view type the caller assigns it to.
        return mView.findViewById(ResUtils.getId(id, mActivity));
    }

    protected void toast(String msg) {
        ToastUtils.showShort(mActivity, msg);
    }

    /**
     * 与返回键相同：交给 LoginDialog 的返回处理。
     */
    protected void goBack() {
        // Sends only an ACTION_DOWN back-key event through the dialog, so the dialog's own back
        // handling decides where to go.
        mPageController.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * 页面上的《用户协议》《隐私政策》链接。
     */
    protected void bindLinks() {
        for (final String page : new String[]{"agreement", "privacy_policy"}) {
            // Each iteration captures its own final page, so each link opens the page of the same
            // name.
            find("agreement".equals(page) ? "rsdk_user_agreement_tv" : "rsdk_user_privacy_tv").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPageController.switchPage(page);
                }
            });
        }
    }

    /**
     * 发送短信/邮件验证码（服务端要求时先滑块验证），成功后按钮倒计时 60 秒。
     */
    protected void sendCode(String action, final HashMap<String, String> params, final TextView button) {
        // The caller's map is changed in place, first with action and then with capt_token.
        params.put("action", action);
        CaptchaLauncher.launch(mActivity, action, new CaptchaCallback() {
            @Override
            public void onSuccess(Bundle data) {
                // params: mobile 或 uname+type，action，capt_token
                params.put("capt_token", data.getString(CaptchaLauncher.CAPT_TOKEN_KEY));
                IdQueryApi.request(mActivity, "user/sms_send", params, new HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        toast(ResUtils.getString("rsdk_user_code_sent", mActivity));
                        // The countdown starts only after the server confirms the send; failures
                        // leave the button enabled.
                        startTimer(button);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        toast(msg);
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int code, String message) {
                toast(message);
            }
        });
    }

    /**
     * Saves the current label and disables the button, then shows the whole seconds left each
     * second. For example, 42500 ms left shows "42s". When the minute ends it restores the label
     * and enables the button.
     */
    private void startTimer(final TextView button) {
        final CharSequence text = button.getText();
        button.setEnabled(false);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long left) {
                button.setText((left / 1000) + "s");
            }

            @Override
            public void onFinish() {
                button.setText(text);
                button.setEnabled(true);
            }
        }.start();
    }

    /**
     * Returns true as soon as any field is blank after trim. With no fields it returns false.
     */
    protected static boolean empty(TextView... fields) {
        for (TextView f : fields) {
            if (TextUtils.isEmpty(f.getText().toString().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trimming means leading and trailing spaces never reach accounts, codes or passwords.
     */
    protected static String text(TextView field) {
        return field.getText().toString().trim();
    }
}
