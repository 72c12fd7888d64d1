/*
 * Decides the platform kind from platform_class in the app config: a null or empty class name
 * means the SDK's own platform.
 */
package com.dalterio.msdk.platform;

import android.content.Context;
import android.text.TextUtils;

import com.dalterio.msdk.SJoyMSDK;

public class PlatformHelper {

    /**
     * 应用配置未指定渠道平台时为 SDK 自有平台
     */
    public static boolean isRaStarPlatform(Context context) {
        return TextUtils.isEmpty(SJoyMSDK.getInstance().getAppConfig(context).getPlatform_class());
    }
}
