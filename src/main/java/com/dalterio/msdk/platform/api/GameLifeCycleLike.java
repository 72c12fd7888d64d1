/*
 * Set of callbacks a game supplies to hear lifecycle events; each passes the Context except the
 * permission result. onCreate has no counterpart in MsdkInterface, and window focus changes are
 * not included here.
 */
package com.dalterio.msdk.platform.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * 游戏传入的生命周期监听，MsdkManager 在各生命周期转发给它
 */
public interface GameLifeCycleLike {

    void onCreate(Context context);

    void onStart(Context context);

    void onReStart(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onStop(Context context);

    void onDestroy(Context context);

    void onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    void onNewIntent(Context context, Intent intent);

    /**
     * Unlike its siblings, this name carries an m prefix, and implementers must match it exactly.
     */
    void mOnConfigurationChanged(Context context, Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
