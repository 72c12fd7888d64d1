package com.dalterio.module.share;

import android.content.Intent;

import com.dalterio.framework.log.Logger2;

/**
 * 分享核心: the game activity's resume and results reach it; no share is open in this SDK build,
 * so they are only logged.
 */
public class RastarShareCore {

    private static final String TAG = "RSShare";

    private static RastarShareCore instance;

    public static synchronized RastarShareCore getInstance() {
        if (instance == null) {
            instance = new RastarShareCore();
        }
        return instance;
    }

    public void onResume() {
        Logger2.log(TAG, "onResume");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.log(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
