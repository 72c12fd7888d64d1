/*
 * Asks the server whether an action needs a slider captcha and reports the answer through
 * CaptchaCallback. On a reply it fills a Bundle with the action plus the vcaptcha flag, captcha
 * type and token read from the data. Data that isn't JSON becomes onError(-3), and a request
 * failure passes its code and message through.
 */
package com.dalterio.module.captcha.check;

import android.content.Context;
import android.os.Bundle;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.module.captcha.CaptchaCallback;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.login.data.IdQueryApi;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 询问服务端该操作是否需要滑块验证。
 */
public class CaptchaCheck {

    public static void check(Context context, final String action, final CaptchaCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // params: action; data: vcaptcha (1 需要验证), capt_type, capt_token
        params.put(CaptchaLauncher.ACTION_KEY, action);
        IdQueryApi.request(context, "captcha/check", params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                Bundle bundle = new Bundle();
                bundle.putString(CaptchaLauncher.ACTION_KEY, action);
                try {
                    JSONObject data = new JSONObject(response.data);
                    // optInt and optString give 0 or empty text for missing fields instead of
                    // throwing, so a reply without them still reaches onSuccess.
                    bundle.putInt(CaptchaLauncher.VCAPTCHA_KEY, data.optInt(CaptchaLauncher.VCAPTCHA_KEY));
                    bundle.putInt(CaptchaLauncher.CAPT_TYPE_KEY, data.optInt(CaptchaLauncher.CAPT_TYPE_KEY));
                    bundle.putString(CaptchaLauncher.CAPT_TOKEN_KEY, data.optString(CaptchaLauncher.CAPT_TOKEN_KEY));
                } catch (Exception e) {
                    callback.onError(-3, "data parse error.");
                    return;
                }
                // Called outside the try, so an exception thrown inside the callback is not
                // reported as a parse error.
                callback.onSuccess(bundle);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }
}
