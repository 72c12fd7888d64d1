/*
 * Stand-in for the Umeng share SDK (not the real SDK). getPlatformInfo answers on the main
 * thread as the real one does: when the QQ/WeChat app is absent, with the "not installed" error;
 * when present, with the signed-in user of that app, or with the error the user's app gives
 * (refuseMessage). The stand-in settings below pick which.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {
    /** Stand-in setting: the apps installed on this device. */
    public static final Set<SHARE_MEDIA> installed = EnumSet.noneOf(SHARE_MEDIA.class);
    /** Stand-in setting: the user signed in to those apps. */
    public static String userId = "10001";
    /** Stand-in setting: when set, the installed app refuses with this error. */
    public static String refuseMessage;

    private static UMShareAPI instance;
    public UMShareConfig shareConfig;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        shareConfig = config;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (!installed.contains(platform)) {
                    listener.onError(platform, 2, new Throwable("错误码：2008 错误信息：没有安装应用"));
                } else if (refuseMessage != null) {
                    listener.onError(platform, 2, new Throwable(refuseMessage));
                } else {
                    Map<String, String> data = new HashMap<>();
                    String id = platform.name().toLowerCase() + "_" + userId;
                    data.put("openid", "open_" + id);
                    data.put("unionid", "union_" + id);
                    data.put("uid", id);
                    data.put("name", "用户" + userId);
                    data.put("gender", "男");
                    data.put("iconurl", "");
                    listener.onComplete(platform, 2, data);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
