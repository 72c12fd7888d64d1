/*
 * Defines the slider-captcha exchange. The presenter loads the background and piece images and
 * sends the slide distance. The view shows the images, a ready state with a pixel offset, and the
 * success or failure of verification.
 */
package com.dalterio.module.captcha.contract;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public interface CaptchaContract {

    interface CaptchaView {
        void setPresenter(Presenter presenter);

        void setCaptchaImage(ImageView imageView, Bitmap bitmap, String param);

        void showReady(int pixel);

        void showError(int code, String message);

        void onVerifySuccess(String action, String capToken);

        void onVerifyFailed(int code, String message);
    }

    interface Presenter {
        void loadCaptcha(Context context, boolean isRefresh, boolean loading, ImageView captchaImage, ImageView blockImage);

        void verifySlide(Context context, float distance, float maxVal, float width);
    }
}
