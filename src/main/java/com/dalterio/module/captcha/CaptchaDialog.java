/*
 * Slider captcha dialog that is the view half of a presenter pair. show builds it with a
 * CaptchaPresenter and a cancel listener, and setUiBeforeShow wires the touch, refresh and back
 * handlers before starting the first load. Dragging moves the slider and the puzzle piece
 * together, and release sends the position to the presenter. The presenter answers through
 * showReady, showError, onVerifySuccess or onVerifyFailed. Each load and each submit disables the
 * slider and the refresh button until one of those answers turns them back on, and final results
 * go to the caller's CaptchaCallback before the dialog closes.
 */
package com.dalterio.module.captcha;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.module.captcha.contract.CaptchaContract;
import com.dalterio.module.captcha.presenter.CaptchaPresenter;

/**
 * 滑块验证视图类
 */
public class CaptchaDialog extends BaseDialog<CaptchaDialog> implements CaptchaContract.CaptchaView {

    /**
     * Bound to the main looper, it runs the delayed success and failure-reset runnables, and the
     * cancel listener clears them all.
     */
    private final Handler mainHandler;
    private CaptchaContract.Presenter presenter;
    private View backButton;
    private View captchaContent;
    private ImageView captchaImage;
    private ImageView captchaBlockImage;
    private View sliderContent;
    private View sliderState;
    private ImageView sliderBlock;
    private TextView tipsText;
    private View loadingView;
    private View progressView;
    private TextView loadingTips;
    private ImageButton refreshButton;

    /**
     * Set at touch-down by recordStartTime; elapsedSeconds is derived from it at release and is
     * used only in the success log.
     */
    private long startTime;
    private float elapsedSeconds;
    private CaptchaCallback callback;

    /**
     * Private so every dialog is created through show, which adds the outside-touch rule and the
     * cancel listener. The presenter is built here before any view exists and gets this dialog as
     * the view it reports to.
     */
    private CaptchaDialog(Context context, String action, int captType, String captToken, CaptchaCallback callback) {
        super(context, true);
        mainHandler = new Handler(Looper.getMainLooper());
        this.callback = callback;
        setPresenter(new CaptchaPresenter(this, action, captType, captToken));
    }

    public static void show(Context context, String action, int captType, String captToken, CaptchaCallback callback) {
        CaptchaDialog captchaDialog = new CaptchaDialog(context, action, captType, captToken, callback);
        // A touch outside the dialog does not close it; the back button reaches the listener below
        // through cancel.
        captchaDialog.setCanceledOnTouchOutside(false);
        captchaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A success still waiting out its 200 ms is dropped, so only the cancel is reported.
                captchaDialog.mainHandler.removeCallbacksAndMessages(null);
                if (null != callback) {
                    callback.onCancel();
                }
            }
        });
        captchaDialog.show();
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_captcha_dialog", mContext), null);
        backButton = view.findViewById(ResUtils.getId("rsdk_ibtn_captcha_back", mContext));
        captchaContent = view.findViewById(ResUtils.getId("rsdk_fl_captcha_image_content", mContext));
        captchaImage = view.findViewById(ResUtils.getId("rsdk_iv_captch_image", mContext));
        captchaBlockImage = view.findViewById(ResUtils.getId("rsdk_iv_captcha_image_block", mContext));

        sliderContent = view.findViewById(ResUtils.getId("rsdk_rl_captcha_slider_content", mContext));
        sliderState = view.findViewById(ResUtils.getId("rsdk_view_captcha_slider_state", mContext));
        sliderBlock = view.findViewById(ResUtils.getId("rsdk_iv_captcha_slide_block", mContext));
        tipsText = view.findViewById(ResUtils.getId("rsdk_tv_captcha_tips", mContext));

        loadingView = view.findViewById(ResUtils.getId("rsdk_ll_captcha_loading_view", mContext));
        progressView = view.findViewById(ResUtils.getId("rsdk_captcha_progress_view", mContext));
        loadingTips = view.findViewById(ResUtils.getId("rsdk_tv_captcha_loading_tips", mContext));

        refreshButton = view.findViewById(ResUtils.getId("rsdk_ibtn_captcha_refresh", mContext));
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        // The anonymous listener keeps lastX, x and both rects between events, so they carry over
        // through one drag gesture.
        sliderBlock.setOnTouchListener(new View.OnTouchListener() {

            float lastX = 0.0F;
            float x = 0.0F;

            final Rect slideContentRect = new Rect();
            final Rect blockRect = new Rect();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        /**
                         * 获取滑块背景的绘制区域
                         */
                        sliderContent.getDrawingRect(slideContentRect);
                        /**
                         * 获取滑块的绘制区域
                         */
                        sliderBlock.getDrawingRect(blockRect);
                        sliderState.setBackgroundResource(ResUtils.getDrawableId("rsdk_captcha_slider_state_moving", mContext));
                        sliderState.setVisibility(View.VISIBLE);
                        sliderBlock.setImageResource(ResUtils.getDrawableId("rsdk_ic_captcha_arrow_right", mContext));
                        // Raw screen X is used because the block itself moves, and a view-relative
                        // X would shift with it.
                        lastX = event.getRawX();
                        recordStartTime();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Sends the block's X, the maximum travel (track width minus block width)
                        // and the track width; a 600 px track and a 100 px block give a maximum of
                        // 500.
                        submitSlide(v, v.getX(), slideContentRect.width() - blockRect.width(), slideContentRect.width());
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float currentX = event.getRawX();
                        // The block follows the finger by the delta since the last event and is
                        // clamped between 0 and track right minus block right. Example: a block at
                        // 120 with a finger move of +30 goes to 150, and with a limit of 500 a
                        // result of 520 is cut to 500.
                        float offsetX = currentX - lastX;
                        x = v.getX() + offsetX;
                        if (x < 0)
                            x = 0;
                        if (x > slideContentRect.right - blockRect.right)
                            x = slideContentRect.right - blockRect.right;
                        // The trail under the slider runs from the left edge to the block's far
                        // edge, so its width is x plus the block width. The puzzle piece is then
                        // given the same X, so its shift in the image equals the slide distance.
                        v.setX(x);
                        sliderState.getLayoutParams().width = (int) (x + blockRect.width());
                        sliderState.requestLayout();
                        if (sliderState.getLayoutParams().width > 0)
                            tipsText.setVisibility(View.GONE);
                        lastX = event.getRawX();
                        /**
                         * 验证图移动
                         */
                        captchaBlockImage.setX(x);
                        onSlideProgress(v, v.getX(), slideContentRect.width() - blockRect.width());
                        break;

                    }
                }
                // Returning true consumes every event, so the block keeps getting MOVE and UP for
                // the rest of the gesture.
                return true;
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual refresh is the only caller that passes true as the second flag; every
                // other reload passes false.
                loadCaptcha(true, true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, not dismiss, so the cancel listener reports onCancel to the caller.
                cancel();
            }
        });
        // First load, with the refresh flag false; it keeps the slider disabled until the
        // presenter answers.
        loadCaptcha(false, false);
    }

    @Override
    public void setPresenter(CaptchaContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setCaptchaImage(ImageView imageView, Bitmap bitmap, String param) {
        // The target view is chosen by the caller, here one of the two views handed to the
        // presenter in loadCaptcha, and param is not used.
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void showReady(int pixel) {
        tipsText.setText(ResUtils.getString("rsdk_captcha_slide_right_to_move", mContext));
        // Hides the loading overlay and turns back on the controls that loadCaptcha disabled;
        // pixel is not used.
        loadingView.setVisibility(View.GONE);
        sliderBlock.setEnabled(true);
        refreshButton.setEnabled(true);
    }

    @Override
    public void showError(int code, String message) {
        // Codes 26001 to 26200 and 500 end the flow: the caller gets onError and the dialog
        // closes. Any other code keeps the dialog open in a retry state.
        if ((code >= 26001 && code <= 26200) || code == 500) {
            if (null != callback) {
                callback.onError(code, message);
            }
            dismiss();
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        loadingTips.setText(ResUtils.getString("rsdk_captcha_load_error", mContext));
        tipsText.setText("");
        sliderBlock.setEnabled(false);
        refreshButton.setEnabled(true);
        /**
         * 加载失败，整个视图可以点击以获取验证码
         */
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha(true, false);
                loadingView.setOnClickListener(null);
            }
        });
    }

    @Override
    public void onVerifySuccess(final String action, final String capToken) {
        // The success look is shown at once and both controls are locked, so no new submit or
        // reload can start during the delay.
        sliderState.setBackgroundResource(ResUtils.getDrawableId("rsdk_captcha_slider_state_success", mContext));
        sliderBlock.setImageResource(ResUtils.getDrawableId("rsdk_ic_captcha_success", mContext));
        sliderBlock.setEnabled(false);
        refreshButton.setEnabled(false);
        // The 200 ms delay keeps the success look on screen before the result Bundle with action
        // and capt_token is delivered and the dialog closes.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", action);
                    bundle.putString("capt_token", capToken);
                    callback.onSuccess(bundle);
                }
                dismiss();
            }
        }, 200);
        // Measures from the last touch-down to release; a 2300 ms drag is logged as 2.3 s.
        Logger2.debug(String.format("验证成功，用时 %.1f s", elapsedSeconds));
    }

    @Override
    public void onVerifyFailed(int code, String message) {
        // Uses the same terminal range as showError. Beyond that, -2 goes to the caller as
        // onCancel and -3 as onError, and each closes the dialog.
        if ((code >= 26001 && code <= 26200) || code == 500) {
            if (null != callback) {
                callback.onError(code, message);
            }
            dismiss();
            return;
        }
        if (-2 == code) {
            if (null != callback) {
                callback.onCancel();
            }
            dismiss();
            return;
        }
        if (-3 == code) {
            if (null != callback) {
                callback.onError(code, message);
            }
            dismiss();
            return;
        }
        // Any other code is a wrong position: the error look is shown, and 300 ms later the block
        // slides back and a new captcha loads.
        sliderState.setBackgroundResource(ResUtils.getDrawableId("rsdk_captcha_slider_block_error_bg", mContext));
        sliderBlock.setImageResource(ResUtils.getDrawableId("rsdk_ic_captcha_failed", mContext));
        sliderBlock.setEnabled(true);
        refreshButton.setEnabled(true);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Animates the block from its current X back to 0 over 100 ms. The trail is hidden
                // and reset to zero width when the animation starts, and the tip text comes back
                // when it ends.
                ObjectAnimator transition = ObjectAnimator.ofFloat(sliderBlock, "x", sliderBlock.getX(), 0);
                transition.setDuration(100);
                transition.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        sliderState.setVisibility(View.GONE);
                        sliderState.getLayoutParams().width = 0;
                        sliderState.requestLayout();
                        sliderState.setBackgroundResource(ResUtils.getDrawableId("rsdk_captcha_slider_state_moving", mContext));
                        sliderBlock.setImageResource(ResUtils.getDrawableId("rsdk_ic_captcha_arrow_right", mContext));
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        tipsText.setTextColor(mContext.getResources().getColor(ResUtils.getColorId("rsdk_captcha_text_color_primary", mContext)));
                        tipsText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                transition.start();
                // The reload runs while the block animates back, and it disables the slider and
                // refresh again until the new captcha is ready.
                loadCaptcha(true, false);
            }
        }, 300);
    }

    private void onSlideProgress(View v, float curVal, float maxVal) {

    }


    private void recordStartTime() {
        // Wall-clock milliseconds, read again in submitSlide to get the drag time.
        startTime = System.currentTimeMillis();
    }

    /**
     * 提交滑块
     *
     * @param maxVal 划块最大滑动距离
     */
    private void submitSlide(View v, float distance, float maxVal, float width) {
        // Slider and refresh stay disabled until the presenter answers through showReady,
        // showError or a failed verify.
        sliderBlock.setEnabled(false);
        refreshButton.setEnabled(false);
        // Example: release 2300 ms after touch-down gives 2.3.
        this.elapsedSeconds = (float) (System.currentTimeMillis() - startTime) / 1000;
        // distance is the block's X in pixels relative to its parent, in the range 0 to maxVal
        // after clamping.
        presenter.verifySlide(mContext, distance, maxVal, width);
    }

    /**
     * 加载验证码
     *
     * @param isRefresh 是否刷新验证码
     */
    private void loadCaptcha(boolean isRefresh, boolean loading) {
        // The overlay and progress spinner come back for every load, including reloads after an
        // error.
        loadingView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        loadingTips.setText(ResUtils.getString("rsdk_captcha_loading", mContext));
        tipsText.setText("");
        {
            // Both images are cleared and the puzzle piece goes back to X 0, so an old puzzle is
            // never shown during the new load.
            captchaImage.setImageBitmap(null);
            captchaBlockImage.setImageBitmap(null);
            captchaBlockImage.setX(0);
        }
        // Stays disabled until showReady or showError turns the controls back on.
        sliderBlock.setEnabled(false);
        refreshButton.setEnabled(false);
        presenter.loadCaptcha(mContext, isRefresh, loading, captchaImage, captchaBlockImage);
    }

}
