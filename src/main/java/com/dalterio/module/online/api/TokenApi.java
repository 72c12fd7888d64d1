package com.dalterio.module.online.api;

import android.content.Context;

import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;

import java.util.HashMap;

/**
 * Fetches the token that the signed websocket connect carries.
 */
public class TokenApi {

    /**
     * POST online/ws_token: access_token, device_id plus signParams' tm, app_id, cch_id, md_id and
     * sign; data is {"token": ..}.
     */
    public static void fetchToken(Context context, HttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", SdkConfig.accessToken);
        params.put("device_id", DeviceIdCache.getInstance().getDeviceId(context));
        HttpClient.post(ApiUrls.url("online/ws_token"), RequestParams.signParams(context, params), callback);
    }
}
