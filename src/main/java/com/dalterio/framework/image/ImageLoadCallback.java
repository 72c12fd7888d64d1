/*
 * Reports the outcome of one image load, passing the target view and URL back with either the
 * bitmap or a failure reason.
 */
package com.dalterio.framework.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载回调，在主线程执行
 */
public interface ImageLoadCallback {
    void onSuccess(ImageView view, Bitmap bitmap, String url);

    void onFailure(ImageView view, String url, String failReason);
}
