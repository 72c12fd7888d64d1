/*
 * Resets stored login and role values and the in-memory SDK config, then reports success at once
 * to the given callback with an empty Bundle. After that it marks itself initialized and starts
 * loading the floating icons whose URLs are set. The single instance is reused, so a later init
 * repeats the reset and replaces the callback.
 */
package com.dalterio.module.startup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.FloatConfig;
import com.dalterio.framework.image.ImageLoadCallback;
import com.dalterio.framework.image.ImageLoader;
import com.dalterio.framework.config.SdkConfig;

/**
 * 用于 SDK 接入时的预先初始化工作
 */

public class SdkInitializer {

    /**
     * Replaced on each init; it must be non-null, since initData calls it directly.
     */
    public RSResultCallback callback;

    /**
     * False while the callback runs, so isInitialized read inside onSuccess returns false.
     */
    private boolean initialized;

    private static SdkInitializer instance;

    private SdkInitializer() {

    }

    /**
     * 初始化 SdkInitializer 实例
     */
    private static SdkInitializer createInstance() {
        // Locking the class makes concurrent first calls share one instance.
        synchronized (SdkInitializer.class) {
            if (instance == null) {
                instance = new SdkInitializer();
            }
        }
        return instance;
    }

    /**
     * 用于访问 SdkInitializer 实例
     */
    public static SdkInitializer getInstance() {
        if (instance == null) {
            return createInstance();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Context context, RSResultCallback callback) {
        this.callback = callback;
        initialized = false;
        initData(context);
    }

    /**
     * 开始预先初始化 SDK
     */
    private void initData(Context context) {

        // Only these account fields are cleared; values such as the server id, channel id or sign
        // key are left as stored.
        AccountPrefs.setAccessToken(context, "");
        AccountPrefs.setRoleId(context, "");
        AccountPrefs.setRoleName(context, "");
        AccountPrefs.setRoleLevel(context, "");
        AccountPrefs.setLoggedIn(context, false);
        AccountPrefs.setServerName(context, "");

        SdkConfig.reset();

        // Success is reported synchronously on the caller's thread, with no request made before
        // it.
        callback.onSuccess(new Bundle());

        initialized = true;
        // Icons are requested only after the callback has returned and the flag is set.
        preloadImages(context);

    }

    private void preloadImages(final Context context) {

        // Each icon is skipped when its URL is empty, and the three loads do not depend on one
        // another.
        if (!TextUtils.isEmpty(FloatConfig.floatFullIcon))
            ImageLoader.getInstance(context).load(FloatConfig.floatFullIcon, null, new ImageLoadCallback() {
                @Override
                public void onSuccess(ImageView view, Bitmap bitmap, String url) {

                }

                @Override
                public void onFailure(ImageView view, String url, String failReason) {

                }
            });

        if (!TextUtils.isEmpty(FloatConfig.floatLeftIcon))
            ImageLoader.getInstance(context).load(FloatConfig.floatLeftIcon, null, new ImageLoadCallback() {
                @Override
                public void onSuccess(ImageView view, Bitmap bitmap, String url) {

                }

                @Override
                public void onFailure(ImageView view, String url, String failReason) {

                }
            });

        if (!TextUtils.isEmpty(FloatConfig.floatRightIcon))
            ImageLoader.getInstance(context).load(FloatConfig.floatRightIcon, null, new ImageLoadCallback() {
                @Override
                public void onSuccess(ImageView view, Bitmap bitmap, String url) {

                }

                @Override
                public void onFailure(ImageView view, String url, String failReason) {

                }
            });
    }

    public void release() {
    }

}
