/*
 * Application class that starts tracking in attachBaseContext and then does the rest of its setup
 * in onCreate. In onCreate it stores itself as the process-wide instance and pre-initializes the
 * Umeng SDK only when the configured channel id is in the list below. It then creates an optional
 * test core by class name and tells it about onCreate.
 */
package com.dalterio.module;

import android.content.Context;
import android.text.TextUtils;

import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.module.testcore.RastarTestAbs;
import com.dalterio.module.trackcore.RastarTrackHelper;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.TFQuickApplication;
import com.umeng.commonsdk.UMConfigure;

import java.util.Properties;

public class SjoysApplication extends TFQuickApplication {

    /**
     * Set in onCreate and stays null when the named class yields no instance, so every use must
     * check for null.
     */
    public static RastarTestAbs testCore;

    private static SjoysApplication instance;

    public static SjoysApplication getInstance() {
        return instance;
    }

    /**
     * Channel ids for which Umeng pre-initialization runs; isTargetChannel matches them by exact
     * string equality.
     */
    public static final String[] cchIds = new String[]{
            "100",
            "185",
            "212",
            "213",
            "214",
            "215",
            "216",
            "217",
            "218",
            "219",
            "220",
            "221"
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so tracking is set up before any of the
        // Application setup below.
        RastarTrackHelper.initEntry(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned only after super.onCreate returns, so getInstance gives null before this point.
        instance = this;
        if (isTargetChannel()) {
            initUmeng();
        }
        testCore = (RastarTestAbs) DeviceUtils2.newInstance("com.dalterio.module.test.RastarTestCore");
        if (null != testCore) {
            testCore.notifyChange("onCreate(Application)");
        }
    }

    private boolean isTargetChannel() {
        for (String cchId : cchIds) {
            // Exact match only: a configured id of "185" passes, while "18" or "185 " does not.
            if (SJoyMSDK.getInstance().getAppConfig(this).getCch_id().equals(cchId)) {
                return true;
            }
        }
        return false;
    }

    private void initUmeng() {
        Properties pro = DeviceUtils2.loadProperties(this, "sjoys_umeng.ini");
        // Pre-initialization is skipped when the file is missing, has no UMAppKey, or its value is
        // empty.
        if (pro != null && pro.containsKey("UMAppKey")
                && !TextUtils.isEmpty(pro.getProperty("UMAppKey"))) {

            String appKey = pro.getProperty("UMAppKey").trim();

            // When UMChannel is absent, the channel falls back to "umeng_sjoys".
            String channelId = pro.getProperty("UMChannel", "umeng_sjoys").trim();

            UMConfigure.preInit(
                    this,
                    appKey,
                    channelId);
        }
    }
}
