/*
 * Lazily created singleton that exposes the game config, the current uid and the platform
 * implementation chosen by class name.
 */
package com.dalterio.msdk;

import android.content.Context;
import android.text.TextUtils;

import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.adapter.PlatformAdapter;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.msdk.model.bean.AppBean;
import com.dalterio.msdk.platform.SelfPlatform;
import com.dalterio.msdk.platform.api.PlatformCore;

/**
 * MSDK 单例：游戏配置、当前用户 uid、当前平台
 */
public class SJoyMSDK {

    private static final String TAG = "SJoyMSDK";

    private static SJoyMSDK instance;

    public static synchronized SJoyMSDK getInstance() {
        if (instance == null) {
            instance = new SJoyMSDK();
        }
        return instance;
    }

    public AppBean getAppConfig(Context context) {
        return MAppConfig.initConfig(context);
    }

    public String getSdkUserUid() {
        // A null uid is returned as empty text.
        return SdkConfig.uid == null ? "" : SdkConfig.uid;
    }

    /**
     * 配置指定的渠道平台类，未指定时为 SDK 自有平台；创建后设为 PlatformAdapter.mPlatform
     */
    public static synchronized PlatformCore getPlatform() {
        String name = getInstance().getAppConfig(MsdkManager.sContext).getPlatform_class();
        name = TextUtils.isEmpty(name) ? SelfPlatform.class.getName() : name.trim();
        PlatformCore core = PlatformAdapter.mPlatform;
        // The current instance is reused only when its class name equals the configured one;
        // otherwise a new one is created.
        if (core == null || !core.getClass().getName().equals(name)) {
            Object created = DeviceUtils2.newInstance(name);
            if (created instanceof PlatformCore) {
                core = (PlatformCore) created;
            } else {
                Logger2.log(TAG, "platform class not found: " + name);
                // A missing class, or one that is not a PlatformCore, falls back to the SDK's own
                // platform instead of failing.
                core = new SelfPlatform();
            }
            // Runs only for a newly created instance; a reused one skips this step.
            core.setPlatform(core);
        }
        return core;
    }
}
