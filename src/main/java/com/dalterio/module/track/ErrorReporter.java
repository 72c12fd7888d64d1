package com.dalterio.module.track;

import android.content.Context;
import android.os.Build;

import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;

import java.util.HashMap;

/**
 * 错误上报 to "track/error" (signed form); the callback gets the raw answer, whose data.id names
 * the report.
 */
public class ErrorReporter {

    /** type "error_log": the user's device and SDK version, for the help page. */
    public static void reportError(Context context, RSHttpCallback callback) {
        send(context, "error_log", new HashMap<String, String>(), callback);
    }

    /** type "format_error": the url whose answer could not be read. */
    public static void reportResponseFormatError(Context context, String url, RSHttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        send(context, "format_error", params, callback);
    }

    private static void send(Context context, String type, HashMap<String, String> params, RSHttpCallback callback) {
        params.put("type", type);
        params.put("uid", SdkConfig.uid);
        params.put("device_id", DeviceIdCache.getInstance().getDeviceId(context));
        params.put("device_model", Build.MODEL);
        params.put("os_ver", Build.VERSION.RELEASE);
        params.put("sdk_ver", AccountPrefs.getSdkVersion(context));
        HttpClient.post(ApiUrls.url("track/error"), RequestParams.signParams(context, params), callback);
    }
}
