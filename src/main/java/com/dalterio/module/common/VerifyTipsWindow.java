/*
 * Floats a small verification notice over an activity by adding a view straight to the
 * WindowManager, without using a dialog. The constructor builds the view and its layout params
 * once. show places the view inside the safe area and adds it, and hide or dismiss remove it. The
 * underlined result link queries the verification status for SdkConfig.uid at most once every
 * three seconds and passes a successful response to ResultCallback; failures are dropped. The
 * showing flag tracks whether the view is attached, so it is removed only once.
 */
package com.dalterio.module.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ScreenUtils;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.screen.config.SafeAreaConfig;

public class VerifyTipsWindow {
    private Activity activity;
    private View tipsView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ResultCallback callback;

    /**
     * Minimum gap between two accepted taps on the result link.
     */
    private int clickIntervalMs = 3 * 1000; //单次点击，间隔控制
    /**
     * Zero at start, so the first tap always passes.
     */
    private long lastClickTime = 0;

    private boolean showing = false;

    public VerifyTipsWindow(Activity context, ResultCallback callback) {
        this.activity = context;
        this.callback = callback;
        setupView();
        setupLayoutParams();
    }

    private void setupView() {

        if (windowManager == null) {
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        }
        tipsView = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId("rsdk_common_verify_tips_layout", activity), null);
        TextView queryResultTv = tipsView.findViewById(ResUtils.getId("rsdk_common_tips_verify_query_result_tv", activity));
        queryResultTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        queryResultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a tap is accepted at 10000 ms. A tap at 12500 ms (gap 2500) is ignored,
                // and one at 13000 ms (gap 3000, not below the limit) goes through. The time is
                // recorded before the request is sent, so a failed request still blocks taps for
                // three seconds.
                if ((System.currentTimeMillis() - lastClickTime) < clickIntervalMs) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                IdQueryApi.queryVerifyResult(activity, SdkConfig.uid, new HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse httpResponse) {
                        if (callback != null) {
                            callback.onResult(httpResponse);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {

                    }
                });
            }
        });
    }

    private void setupLayoutParams() {
        // The sub-panel type attaches this window to the activity's window. Not-focusable keeps
        // keyboard focus in the activity, and not-touch-modal lets touches outside the view reach
        // the activity.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // Top-left gravity makes x and y plain offsets from the top-left corner; show overwrites
        // both each time.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    public void show() {
        if (windowManager != null && tipsView != null && layoutParams != null) {
            // Portrait with a non-zero top margin moves the view down, and landscape with a
            // non-zero left margin moves it right. Any other case pins it to the corner. For
            // example, portrait with topMargin 80 gives x 0 and y 80.
            if (ScreenUtils.isPortrait(activity) && SafeAreaConfig.enabled && SafeAreaConfig.topMargin != 0) {
                layoutParams.y = SafeAreaConfig.topMargin;
                layoutParams.x = 0;
            } else if (ScreenUtils.isLandscape(activity) && SafeAreaConfig.enabled && SafeAreaConfig.leftMargin != 0) {
                layoutParams.y = 0;
                layoutParams.x = SafeAreaConfig.leftMargin;
            } else {
                layoutParams.y = 0;
                layoutParams.x = 0;
            }
            // show does not check the showing flag, so it must not be called while the view is
            // attached, because WindowManager rejects adding a view that is already added.
            windowManager.addView(tipsView, layoutParams);
            setShowing(true);
        }
    }

    public void hide(){
        // hide and dismiss both remove the view only while it is marked showing, so repeated calls
        // do nothing and the view can be shown again later.
        if (windowManager != null && tipsView != null && isShowing()) {
            windowManager.removeView(tipsView);
            setShowing(false);
        }
    }

    public void dismiss() {
        if (windowManager != null && tipsView != null && isShowing()) {
            windowManager.removeView(tipsView);
            setShowing(false);
        }
    }

    public void setShowing(boolean showing){
        this.showing = showing;
    }

    public boolean isShowing(){
        return showing;
    }

    public interface ResultCallback {
        public void onResult(HttpResponse response);
    }
}
