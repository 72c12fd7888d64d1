/*
 * Wraps the login and identity endpoints: each public method fills a parameter map and passes it
 * to post, which adds the current SDK access token, signs the map and sends it as a form POST. The
 * response goes straight to the caller's callback. Fixed endpoints use ApiUrls constants, others
 * are paths resolved through ApiUrls.url, and request passes any path through for pages that build
 * their own calls.
 */
package com.dalterio.module.login.data;

import android.content.Context;

import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;

import java.util.HashMap;

/**
 * 登录与实名查询接口。参数均经 RequestParams.signParams 签名后以表单提交。
 */
public class IdQueryApi {

    /** params: data (AccountStore.encryptAccountCredentials), source (1 新用户 / 2 老用户) */
    public static void loginWithCredentials(Context context, HttpCallback callback, String credentials, String source) {
        HashMap<String, String> params = new HashMap<>();
        params.put("data", credentials);
        params.put("source", source);
        post(context, ApiUrls.loginUrl, params, callback);
    }

    /** params: source, capt_token (滑块验证通过后的 token) */
    public static void visitorRegister(Context context, HttpCallback callback, String source, String captToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("capt_token", captToken);
        post(context, ApiUrls.visitorRegUrl, params, callback);
    }

    /** params: source, token (一键登录 token) */
    public static void loginWithToken(Context context, String source, String token, HttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("token", token);
        post(context, ApiUrls.oneClickRegUrl, params, callback);
    }

    /** params: access_token; data: is_empty, pwd */
    public static void queryPasswordState(Context context, HttpCallback callback) {
        // A fresh mutable map is passed because post adds the token to it.
        post(context, ApiUrls.checkEmptyPwdUrl, new HashMap<String, String>(), callback);
    }

    /** params: access_token, uid; data: id_confirm ... */
    public static void queryVerifyResult(Context context, String uid, HttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", uid);
        post(context, ApiUrls.url("user/verify_result"), params, callback);
    }

    /** params: access_token, key; data: id_confirm, zxb_id_info */
    public static void queryIdConfirm(Context context, String key, HttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        post(context, ApiUrls.url("user/id_confirm"), params, callback);
    }

    /** params: access_token; data: state, title, content */
    public static void queryOutlineTips(Context context, HttpCallback callback) {
        post(context, ApiUrls.url("user/outline_tips"), new HashMap<String, String>(), callback);
    }

    /**
     * 登录页面的其它请求（path 相对 base_url，参数见各调用处）。
     */
    public static void request(Context context, String path, HashMap<String, String> params, HttpCallback callback) {
        // The caller's map is changed in place, since post adds access_token to it.
        post(context, ApiUrls.url(path), params, callback);
    }

    private static void post(Context context, String url, HashMap<String, String> params, HttpCallback callback) {
        // Added to every request, including those with an empty map, before signing so the token
        // is part of the map signParams receives; a caller-supplied access_token is overwritten.
        params.put("access_token", SdkConfig.accessToken);
        HttpClient.post(url, RequestParams.signParams(context, params), callback);
    }
}
