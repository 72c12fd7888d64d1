/*
 * Runs one slider captcha for the action, type and token given at construction. loadCaptcha
 * requests the images, decodes the background and the piece from Base64 into bitmaps, hands each
 * to the view, then reports the piece's vertical offset. verifySlide sends the slide distance and
 * track width and, on success, passes a token to the view. Both requests start from base, which
 * carries the fixed token and action, so one presenter serves one captcha session.
 */
package com.dalterio.module.captcha.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.module.captcha.contract.CaptchaContract;
import com.dalterio.module.login.data.IdQueryApi;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 滑块验证：加载验证图，提交滑动距离。
 */
public class CaptchaPresenter implements CaptchaContract.Presenter {

    private final CaptchaContract.CaptchaView view;
    private final String action;
    private final int captType;
    private final String captToken;

    public CaptchaPresenter(CaptchaContract.CaptchaView view, String action, int captType, String captToken) {
        this.view = view;
        this.action = action;
        this.captType = captType;
        this.captToken = captToken;
    }

    @Override
    public void loadCaptcha(Context context, boolean isRefresh, boolean loading, final ImageView captchaImage, final ImageView blockImage) {
        // params: capt_token, capt_type, action; data: bg, block (base64 PNG，拼图块与背景同高), y
        HashMap<String, String> params = base();
        // Only the load request carries capt_type; verify sends the token and action without it.
        params.put("capt_type", String.valueOf(captType));
        IdQueryApi.request(context, "captcha/get", params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    JSONObject data = new JSONObject(response.data);
                    // getString throws on a missing image field, which lands in the parse-error
                    // branch; a background already set stays on the view if the piece then fails.
                    // Bytes that are not a valid image give a null bitmap rather than an
                    // exception.
                    view.setCaptchaImage(captchaImage, decode(data.getString("bg")), "bg");
                    view.setCaptchaImage(blockImage, decode(data.getString("block")), "block");
                    // A missing y gives 0.
                    view.showReady(data.optInt("y"));
                } catch (Exception e) {
                    view.showError(-1, "data parse error.");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                view.showError(code, msg);
            }
        });
    }

    @Override
    public void verifySlide(Context context, float distance, float maxVal, float width) {
        // params: capt_token, action, distance, width (滑轨宽度，与验证图显示宽度相同); data: capt_token (验证通过的 token)
        HashMap<String, String> params = base();
        // String.valueOf writes a float in Java's own format, such as "123.5", whatever the device
        // locale.
        params.put("distance", String.valueOf(distance));
        params.put("width", String.valueOf(width));
        IdQueryApi.request(context, "captcha/verify", params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // Falls back to the token from construction when the data is not JSON or lacks
                // capt_token.
                String token = captToken;
                try {
                    token = new JSONObject(response.data).optString("capt_token", captToken);
                } catch (Exception ignored) {
                }
                view.onVerifySuccess(action, token);
            }

            @Override
            public void onFailure(int code, String msg) {
                view.onVerifyFailed(code, msg);
            }
        });
    }

    private HashMap<String, String> base() {
        HashMap<String, String> params = new HashMap<>();
        params.put("capt_token", captToken);
        params.put("action", action);
        return params;
    }

    private static Bitmap decode(String base64) {
        // Invalid Base64 throws IllegalArgumentException, which loadCaptcha's handler turns into
        // showError(-1).
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
