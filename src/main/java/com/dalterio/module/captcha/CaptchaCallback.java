package com.dalterio.module.captcha;

import android.os.Bundle;

/**
 * 验证结果回调。onSuccess 的 Bundle 含 action 与 capt_token。
 */
public interface CaptchaCallback {

    void onSuccess(Bundle data);

    void onCancel();

    void onError(int code, String message);
}
