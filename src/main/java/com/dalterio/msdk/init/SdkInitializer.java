/*
 * run() posts a signed init request. On any answer it copies the server keys from data into
 * SdkConfig and calls onReady unless the game activity was destroyed. On a request failure it
 * either schedules run() again after 2000 ms on the main thread or reports onInitFail, depending
 * on enabled, initializing and destroyed. The static destroyed flag is reset by each construction.
 * It is checked before a request, before onReady and before scheduling a retry.
 */
package com.dalterio.msdk.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.model.MacBean;
import com.dalterio.msdk.model.bean.AppBean;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 服务端初始化：在平台初始化之前取回服务端下发的 key（一键登录、短信、实名手机校验）和登录页公告，
 * 成功后由 Callback.onReady 初始化平台，失败时回调 onInitFail。
 */
public class SdkInitializer {

    private static final String TAG = "MsdkInitializer";

    /** 游戏最近一次 onResume 的时间 */
    public static long lastResumeTime;
    /** 游戏 Activity 已销毁，不再继续初始化 */
    public static boolean destroyed;
    /**
     * Static, and set true by run; retries continue only while it stays true, so
     * setInitializing(false) ends them.
     */
    private static boolean initializing;

    public interface Callback {
        void onReady();
    }

    private final Context context;
    private final SJoyMsdkCallback callback;
    private final Callback readyCallback;
    /** 关闭时（有登录/切换在等待初始化）服务端初始化失败不回调游戏，2 秒后重试 */
    private boolean enabled;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SdkInitializer(Context context, AppBean appConfig, MacBean macConfig, SJoyMsdkCallback callback, Callback readyCallback) {
        this.context = context;
        this.callback = callback;
        this.readyCallback = readyCallback;
        // Cleared here so a new initializer can run after an earlier activity set destroyed.
        destroyed = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static void setInitializing(boolean value) {
        initializing = value;
    }

    // 参数：channel、device_id、sdk_ver 及 RequestParams.signParams 的公共参数和签名
    public void run() {
        // Stops both a first attempt and any scheduled retry, since retries come back through this
        // method.
        if (destroyed) {
            return;
        }
        initializing = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("channel", AccountPrefs.getChannel(context));
        params.put("device_id", DeviceIdCache.getInstance().getDeviceId(context));
        params.put("sdk_ver", AccountPrefs.getSdkVersion(context));
        HttpClient.post(ApiUrls.url("msdk/init"), RequestParams.signParams(context, params), new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                JSONObject data;
                try {
                    data = new JSONObject(response.data);
                } catch (Exception e) {
                    // Unreadable data becomes an empty object, so every optString below gives
                    // empty text and init still reaches onReady.
                    data = new JSONObject();
                }
                SdkConfig.clientSecretKey = data.optString("client_secret_key");
                SdkConfig.smsKey = data.optString("sms_key");
                SdkConfig.phoneVerifyKey = data.optString("phone_verify_key");
                SdkConfig.topScrollTitle = data.optString("top_scroll_title");
                SdkConfig.topScrollUrl = data.optString("top_scroll_url");
                if (!destroyed) {
                    readyCallback.onReady();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger2.log(TAG, "init fail. code --> " + code + " msg --> " + msg);
                // Trace: with enabled false, initializing true and the activity alive, it retries
                // in 2 seconds and the game hears nothing. With enabled true, initializing cleared
                // or the activity destroyed, it reports onInitFail with msg.
                if (!enabled && initializing && !destroyed) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SdkInitializer.this.run();
                        }
                    }, 2000);
                    return;
                }
                callback.onInitFail(msg);
            }
        });
    }
}
