/*
 * Exit animation that shrinks the content to zero scale on both axes while fading it out, over 200
 * ms instead of the base 400.
 */
package com.dalterio.framework.view.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 退出动画
 */
public class ZoomExit {

    /** 缩小并淡出 */
    public static class ZoomOutExit extends BaseAnimatorSet {
        public ZoomOutExit() {
            duration = 200;
        }

        @Override
        protected void setAnimation(AnimatorSet set, View view) {
            // Ends with scale and alpha at 0; BaseDialog restores them after the dialog closes.
            set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1, 0),
                    ObjectAnimator.ofFloat(view, "scaleY", 1, 0),
                    ObjectAnimator.ofFloat(view, "alpha", 1, 0));
        }
    }
}
