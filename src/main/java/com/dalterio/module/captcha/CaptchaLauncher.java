/*
 * Entry point for actions that may need a captcha. launch asks CaptchaCheck whether the action
 * needs one, then either opens CaptchaDialog with the returned type and token or passes the check
 * result straight to the caller. The constants are the action names and Bundle keys used in that
 * flow.
 */
package com.dalterio.module.captcha;

import android.content.Context;
import android.os.Bundle;

/**
 * Holds no state; every member is static.
 */
public class CaptchaLauncher {
    /**
     * Action names passed to launch; the dialog returns the same value under ACTION_KEY on
     * success.
     */
    public static final String REG_VISITOR = "reg_visitor";
    public static final String REG_ACCOUNT = "reg_account";
    public static final String REG_MOBILE = "reg_mobile";
    public static final String LOGIN = "login";
    /**
     * 获取注册验证码
     */
    public static final String SMS_REG = "sms_reg";
    /**
     * 获取找回密码验证码
     */
    public static final String SMS_FIND_PWD = "sms_find_pwd";
    /**
     * 获取换绑验证码
     */
    public static final String SMS_CHANGE_BIND = "sms_change_bind";
    /**
     * 获取修改密码验证码
     */
    public static final String SMS_UP_PWD = "sms_up_pwd";
    /**
     * 原手机获验证码
     */
    public static final String SMS_CONFIRM = "sms_confirm";

    /**
     * 绑定手机号
     */
    public static final String SMS_BIND = "sms_bind";

    /**
     * 解绑手机号
     */
    public static final String SMS_UNBIND = "sms_unbind";

    /**
     * 短信验证专用
     */
    public static final String SMS_VERIFY = "sms_verify";

    /**
     * 短信登录
     */
    public static final String SMS_LOGIN = "sms_login";

    /**
     * 本机号码登录
     */
    public static final String ONE_CLICK_LOGIN = "one_click_login";

    /**
     * 账号密码登录
     */
    public static final String ACCOUNT_LOGIN = "account_login";

    /**
     * 需要验证
     */
    public static final int VCAPTCHA_REQUIRED = 1;

    /**
     * 验证流程入参
     */
    public static final String ACTION_KEY = "action";

    /**
     * 验证类型
     */
    public static final String CAPT_TYPE_KEY = "capt_type";

    /**
     * 验证token
     */
    public static final String CAPT_TOKEN_KEY = "capt_token";

    /**
     * 是否需要验证
     */
    public static final String VCAPTCHA_KEY = "vcaptcha";

    /**
     * @param context  用于创建弹框的上下文
     * @param action   [ {@link #REG_VISITOR} {@link #REG_ACCOUNT} {@link #REG_MOBILE} {@link #LOGIN} 等等]
     * @param callback 验证结果回调
     */
    public static void launch(final Context context, final String action, final CaptchaCallback callback) {
        com.dalterio.module.captcha.check.CaptchaCheck.check(context, action, new CaptchaCallback() {
            @Override
            public void onSuccess(Bundle data) {
                // getInt gives 0 for a missing key, so only an explicit vcaptcha of 1 opens the
                // dialog, and any other value counts as no captcha needed.
                int vcaptcha = data.getInt(VCAPTCHA_KEY);
                String capToken = data.getString(CAPT_TOKEN_KEY);
                int captType = data.getInt(CAPT_TYPE_KEY);
                if (VCAPTCHA_REQUIRED == vcaptcha) {
                    // The caller's callback goes to the dialog as is, so from here on success,
                    // cancel and error come from the dialog. Its success Bundle holds only action
                    // and capt_token.
                    CaptchaDialog.show(context, action, captType, capToken, callback);
                } else {
                    if (null != callback) {
                        // The check's own Bundle is passed on unchanged, so the keys the caller
                        // sees depend on whether the dialog ran.
                        callback.onSuccess(data);
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancel and error from the check are forwarded unchanged, and a null callback is
                // allowed on every path.
                if (null != callback) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (null != callback) {
                    callback.onError(code, message);
                }
            }
        });

    }
}
