/*
 * Base for custom dialogs: subclasses supply the content view and refresh it before each show,
 * while the base sizes the window and runs optional enter and exit animations. onCreate builds the
 * view once and applies size and dimming. onStart runs on every show, calling setUiBeforeShow and
 * then the enter animation. dismiss holds back the real dismissal until the exit animation ends,
 * and the dismissing flag stops repeated calls from starting it twice. The builder methods return
 * the subclass type T so calls can be chained; dimEnabled must be called before the first show
 * because onCreate is the only place that reads it.
 */
package com.dalterio.framework.view.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框基类：子类在 onCreateView 中创建界面，每次显示前调用 setUiBeforeShow；
 * 可设置进出场动画和背景变暗
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    protected Context mContext;
    private final boolean isPopupStyle;
    private BaseAnimatorSet showAnim;
    private BaseAnimatorSet dismissAnim;
    private boolean dimEnabled;
    /**
     * True while an exit animation runs; onStart clears it.
     */
    private boolean dismissing;
    private View contentView;

    public BaseDialog(Context context) {
        this(context, false);
    }

    /**
     * @param isPopupStyle true 时按内容大小显示，否则宽度为屏幕的 85%
     */
    public BaseDialog(Context context, boolean isPopupStyle) {
        super(context);
        this.mContext = context;
        this.isPopupStyle = isPopupStyle;
        // Window features must be requested before content is set, which is why this happens in
        // the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public abstract View onCreateView();

    public abstract void setUiBeforeShow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = onCreateView();
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the content view's own shape show instead of
            // the default dialog background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Example: on a 1080-pixel-wide screen the non-popup width is 918 pixels; height
            // always wraps the content.
            int width = isPopupStyle ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (dimEnabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every show so a dialog that closed through its exit animation can animate out
        // again after being shown again.
        dismissing = false;
        setUiBeforeShow();
        if (showAnim != null && contentView != null) {
            showAnim.playOn(contentView, null);
        }
    }

    @SuppressWarnings("unchecked")
    public T showAnim(BaseAnimatorSet anim) {
        this.showAnim = anim;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dismissAnim(BaseAnimatorSet anim) {
        this.dismissAnim = anim;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dimEnabled(boolean enabled) {
        this.dimEnabled = enabled;
        return (T) this;
    }

    /** 有退出动画时先播放动画再关闭 */
    @Override
    public void dismiss() {
        // Close at once when there is no exit animation, when onCreate has not built the view yet,
        // or when the dialog is not showing.
        if (dismissAnim == null || contentView == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (dismissing) {
            return;
        }
        dismissing = true;
        dismissAnim.playOn(contentView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BaseDialog.super.dismiss();
                // Scale and alpha are restored after closing because an exit such as ZoomOutExit
                // leaves them at 0; without this, content shown again would be invisible.
                contentView.setScaleX(1);
                contentView.setScaleY(1);
                contentView.setAlpha(1);
            }
        });
    }
}
