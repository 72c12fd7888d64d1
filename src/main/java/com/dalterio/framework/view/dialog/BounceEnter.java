/*
 * Two enter animations for BaseDialog: the content fades in while sliding from half a screen above
 * or below, overshoots its rest position, then settles at zero.
 */
package com.dalterio.framework.view.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 弹入动画：从上方或下方落入并回弹
 */
public class BounceEnter {

    public static class BounceTopEnter extends BaseAnimatorSet {
        @Override
        protected void setAnimation(AnimatorSet set, View view) {
            float h = view.getResources().getDisplayMetrics().heightPixels;
            // Example on a 1920-pixel-tall screen: translationY passes through -960, 30, -10 and 0
            // pixels, and alpha reaches 1 halfway through and holds there.
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1),
                    ObjectAnimator.ofFloat(view, "translationY", -h / 2, 30, -10, 0));
        }
    }

    public static class BounceBottomEnter extends BaseAnimatorSet {
        @Override
        protected void setAnimation(AnimatorSet set, View view) {
            float h = view.getResources().getDisplayMetrics().heightPixels;
            // Mirror of the top version: starts half a screen below and overshoots 30 pixels
            // upward before settling.
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1),
                    ObjectAnimator.ofFloat(view, "translationY", h / 2, -30, 10, 0));
        }
    }
}
