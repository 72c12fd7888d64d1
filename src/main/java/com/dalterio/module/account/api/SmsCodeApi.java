/*
 * Sends account requests for SMS codes, password checks and real-name queries, with each reply
 * going to the caller's HttpCallback. Three of the four requests go through post, which adds the
 * current uid and access token from SdkConfig, signs the map with RequestParams and posts it to a
 * path resolved by ApiUrls.url. checkPassword builds its own signed map without uid and posts to
 * ApiUrls.checkPwdUrl.
 */
package com.dalterio.module.account.api;

import android.content.Context;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.CipherUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 短信验证码、密码校验及实名信息查询
 */
public class SmsCodeApi {

    /** params: phone, scene, sms_key, uid, access_token */
    public static void sendSmsCode(Context context, HttpCallback callback, String phone, String scene, String smsKey) {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("scene", scene);
        map.put("sms_key", smsKey);
        post(context, "user/sms_code", map, callback);
    }

    /** params: u_info = CipherUtils.encrypt({"uname","pwd"}, encrypt key), access_token; data: {"f_token"} */
    public static void checkPassword(Context context, String pwd, HttpCallback callback) throws JSONException {
        // The user name and password are sent only inside u_info, encrypted with the key from
        // AccountPrefs; if encryption fails, encrypt returns an empty string and that empty value
        // is sent.
        JSONObject uInfo = new JSONObject();
        uInfo.put("uname", SdkConfig.userName);
        uInfo.put("pwd", pwd);
        HashMap<String, String> map = new HashMap<>();
        map.put("u_info", CipherUtils.encrypt(uInfo.toString(), AccountPrefs.getEncryptKey(context)));
        map.put("access_token", SdkConfig.accessToken);
        RequestParams.signParams(context, map);
        HttpClient.post(ApiUrls.checkPwdUrl, map, callback);
    }

    /** params: uid, access_token; data: {"id_confirm","age"} */
    public static void queryCertificationInfo(Context context, HttpCallback callback) {
        // Starts from an empty map; post adds uid and access_token.
        post(context, "user/cert_info", new HashMap<String, String>(), callback);
    }

    /** params: uid, access_token; data: {"real_name","id_number","age"} (masked) */
    public static void queryVerifyUserInfo(Context context, HttpCallback callback) {
        post(context, "user/verify_user_info", new HashMap<String, String>(), callback);
    }

    private static void post(Context context, String path, HashMap<String, String> map, HttpCallback callback) {
        // uid and access_token go in last, replacing any same-named entries the caller put, and
        // the map is signed only after that.
        map.put("uid", SdkConfig.uid);
        map.put("access_token", SdkConfig.accessToken);
        RequestParams.signParams(context, map);
        HttpClient.post(ApiUrls.url(path), map, callback);
    }
}
