/*
 * Base for dialog animations. A subclass fills an AnimatorSet for a view, and playOn applies the
 * shared duration (400 ms unless a subclass changes it), attaches an optional listener and starts
 * the set.
 */
package com.dalterio.framework.view.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

/**
 * 对话框进出场动画
 */
public abstract class BaseAnimatorSet {

    protected long duration = 400;

    protected abstract void setAnimation(AnimatorSet set, View view);

    /**
     * Package-private, so only dialog classes in this package start these animations; each call
     * builds a new AnimatorSet.
     */
    void playOn(View view, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        setAnimation(set, view);
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }
}
