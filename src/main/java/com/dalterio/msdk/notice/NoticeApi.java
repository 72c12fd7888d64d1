/*
 * Posts a signed request to the msdk/notice endpoint, where a type parameter picks between the
 * SDK's own notice and the channel's notice. The response is passed to the caller's callback
 * without being parsed here.
 */
package com.dalterio.msdk.notice;

import android.content.Context;

import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;

import java.util.HashMap;

/**
 * 隐私公告：返回内容的 data 为 {"state":1 时需显示并确认, "title", "content"}
 */
public class NoticeApi {

    // 参数：type=sdk 及 RequestParams.signParams 的公共参数和签名
    public static void fetchRaStarNotice(Context context, RSHttpCallback callback) {
        fetch(context, "sdk", callback);
    }

    // 参数：type=channel 及 RequestParams.signParams 的公共参数和签名
    public static void fetchNotice(Context context, RSHttpCallback callback) {
        fetch(context, "channel", callback);
    }

    /**
     * Builds a new map on each call, so type is the only game parameter before signParams adds the
     * common ones and the signature. The endpoint is resolved through ApiUrls, so it uses whatever
     * base URL MAppConfig passed to ApiUrls.init.
     */
    private static void fetch(Context context, String type, RSHttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        HttpClient.post(ApiUrls.url("msdk/notice"), RequestParams.signParams(context, params), callback);
    }
}
