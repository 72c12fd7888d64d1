/*
 * Static wrappers for the real-name and activation-code endpoints. Each builds a parameter map and
 * hands it to the shared post. post adds the uid and access token from SdkConfig, runs
 * RequestParams.signParams on the map, and sends it to the URL for the path. The result reaches
 * the given HttpCallback. uid and token are read at call time, so they reflect the state at the
 * moment of the call.
 */
package com.dalterio.module.common.api;

import android.content.Context;

import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;

import java.util.HashMap;

/**
 * 实名认证与激活码接口
 */
public class IdVerifyApi {

    /** Checks name, ID and phone before an SMS code is sent. params: key, real_name, id_number, phone, access_token */
    public static void checkIdInfo(Context context, String key, String realName, String idNumber, String phone, HttpCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("key", key);
        map.put("real_name", realName);
        map.put("id_number", idNumber);
        map.put("phone", phone);
        // The path is relative and is resolved to a full URL by ApiUrls.url in post.
        post(context, "user/id_check", map, callback);
    }

    /** params: uid, real_name, id_number, verify_type, phone, code, access_token */
    public static void submitVerify(Context context, String realName, String idNumber, String verifyType, String phone, String code, HttpCallback callback) {
        // verifyType and code are passed through as given; no check is made here.
        HashMap<String, String> map = new HashMap<>();
        map.put("real_name", realName);
        map.put("id_number", idNumber);
        map.put("verify_type", verifyType);
        map.put("phone", phone);
        map.put("code", code);
        post(context, "user/id_verify", map, callback);
    }

    /** params: uid, access_token; data: {"status","real_name","id_card","zxb_id_info":{"real_name","id_number"}} */
    public static void queryVerifyState(Context context, HttpCallback callback) {
        // An empty map: only the uid and access_token added by post are sent, after signing.
        post(context, "user/verify_state", new HashMap<String, String>(), callback);
    }

    /** params: code_id, uid, access_token; data: CipherUtils text of {"active","uid"} */
    public static void queryActive(Context context, String codeId, HttpCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("code_id", codeId);
        post(context, "user/active_query", map, callback);
    }

    /** params: code_id, code, uid, access_token */
    public static void submitActiveCode(Context context, String codeId, String code, HttpCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("code_id", codeId);
        map.put("code", code);
        post(context, "user/active_code", map, callback);
    }

    private static void post(Context context, String path, HashMap<String, String> map, HttpCallback callback) {
        // Added before signParams runs, so it sees these entries; a caller's entry with the same
        // name is replaced.
        map.put("uid", SdkConfig.uid);
        map.put("access_token", SdkConfig.accessToken);
        // Called on the finished map just before sending; any entry added after this point would
        // not be seen by it.
        RequestParams.signParams(context, map);
        HttpClient.post(ApiUrls.url(path), map, callback);
    }
}
