/*
 * Builds signed parameter maps and query URLs for requests. Signing sorts the parameter names and
 * joins each non-empty pair as key=value&. It then appends the app key and stores the lower-case
 * MD5 hex of that string under "sign". The URL builders gather common fields from AccountPrefs,
 * SdkConfig and DeviceIdCache, sign them with computeSign and pass them to appendEncodedQuery.
 * Parameters added after signing, role_info and openid, are not covered by the sign, and
 * buildIdUrl adds no timestamp or sign at all.
 */
package com.dalterio.framework.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.open.common.AppUtils;
import com.dalterio.open.common.DeviceUtils;
import com.dalterio.open.common.EncryptUtils;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数
 */
public class RequestParams {

    /**
     * Works on the caller's map in place. It adds the timestamp in whole seconds and the app,
     * channel and md IDs, overwriting caller entries with the same names, then returns the same
     * map with "sign" added.
     */
    public static HashMap<String,String> signParams(Context context, HashMap<String,String> params){
        params.put("tm",System.currentTimeMillis() / 1000 + "");
        params.put("app_id", AccountPrefs.getAppId(context));
        params.put("cch_id", AccountPrefs.getChannelId(context));
        params.put("md_id", AccountPrefs.getMdId(context));

        Set<Map.Entry<String,String>> entrys = params.entrySet();
        // Values are trimmed here because signMap hashes values exactly as stored, while
        // computeSign trims on its own.
        for (Map.Entry<String,String> item : entrys){
            if (!TextUtils.isEmpty(item.getValue())){
                item.setValue(item.getValue().trim());
            }
        }

        String appKey = AccountPrefs.getAppKey(context);
        return signMap(params,appKey);
    }

    /**
     * Follows the same steps as computeSign but does not trim, and it writes the result into the
     * map. It returns null for a null map. A "sign" key already in the map would be part of the
     * hashed string.
     */
    private static HashMap<String,String> signMap(HashMap<String,String> params, String appKey){
        if (params != null){
            Set<String> keys = params.keySet();
            String[] keyArray = new String[keys.size()];
            int i = 0;
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()){
                keyArray[i] = iterator.next();
                i++;
            }
            // Sorting makes the string independent of HashMap order. Example: {tm=100, app_id=5}
            // with key K hashes "app_id=5&tm=100&K".
            Arrays.sort(keyArray);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < keyArray.length; j++) {
                String key = keyArray[j];
                String value = params.get(key);
                // Null and empty values are left out, so an empty field and an absent one give the
                // same sign.
                if (!TextUtils.isEmpty(value)){
                    sb.append(key + "=" +value + "&");
                }
            }
            sb.append(appKey);

            String signStr = sb.toString();
            String sign = EncryptUtils.encryptMD5ToString(signStr).toLowerCase();
            params.put("sign",sign);

        }else{
            return null;
        }

        return params;
    }

    /**
     * Returns only the signature and leaves the map unchanged. Values are trimmed in the hashed
     * string but not in the map, and a null value is skipped like an empty one.
     */
    public static String computeSign(HashMap<String,String> params, String appKey){
        Set<String> keys = params.keySet();
        String[] keyArray = new String[keys.size()];
        int i = 0;
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()){
            keyArray[i] = iterator.next();
            i++;
        }
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < keyArray.length; j++) {
            String key = keyArray[j];
            String value = params.get(key);
            if (!TextUtils.isEmpty(value)){
                sb.append(key + "=" +value.trim() + "&");
            }
        }
        sb.append(appKey);

        String signStr = sb.toString();
        String sign = EncryptUtils.encryptMD5ToString(signStr).toLowerCase();

        return sign;
    }


    /**
     * Trims each value and URL-encodes it in UTF-8, e.g. "a b&c" becomes "a+b%26c"; keys are not
     * encoded. Pairs follow HashMap order, which the sign does not depend on. Every value must be
     * non-null, because trim is called on it.
     */
    public static String appendEncodedQuery(String url, HashMap<String, String> param) {
        String query = "";
        if (param != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().trim();
                String encoder = "";
                try {
                    // Turns the bytes back into a string with UTF-8 before encoding. If either
                    // step throws, the value is sent as empty.
                    encoder = new String(value.getBytes(), "UTF-8");
                    encoder = URLEncoder.encode(encoder, "UTF-8");
                } catch (Exception e) {
                }
                sb.append(key + "=" + encoder + "&");
            }
            query = sb.toString();
            // Drops the trailing "&". With an empty or null map the query stays empty and the URL
            // is returned unchanged.
            if (query.lastIndexOf("&") != -1) {
                query = query.substring(0, query.lastIndexOf("&"));
            }
        }
        String result = url;
        if (!TextUtils.isEmpty(query)) {
            result = result + "?" + query;
        }
        return result;
    }

    /**
     * Like appendEncodedQuery, but values go in untrimmed and unencoded, so a null value appears
     * as the text "null".
     */
    public static String appendQuery(String url,HashMap<String,String> param){
        String query = "";
        if (param != null){
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<String,String>> entrys = param.entrySet();
            for (Map.Entry<String,String> item : entrys){
                sb.append(item.getKey() +"="+item.getValue()+"&");
            }
            query = sb.toString();
            if (query.lastIndexOf("&") != -1){
                query = query.substring(0,query.lastIndexOf("&"));
            }
        }
        String result = url;
        if (!TextUtils.isEmpty(query)){
            result += "?" + query;
        }
        return result;
    }

    /**
     * Signs the common fields, with sversion taken from getSdkVersion. The query is never empty
     * here, so "?" is always added, and the url passed in should carry no query of its own.
     */
    public static String buildBaseUrl(Context context,String url){
        HashMap<String,String> params = new HashMap<>();
        params.put("tm",System.currentTimeMillis() / 1000 +"");
        params.put("app_id",AccountPrefs.getAppId(context));
        params.put("cch_id",AccountPrefs.getChannelId(context));
        params.put("md_id",AccountPrefs.getMdId(context));
        params.put("device_id",DeviceIdCache.getInstance().getDeviceId(context));
        params.put("access_token",SdkConfig.accessToken);
        params.put("role_id",AccountPrefs.getRoleId(context));
        params.put("role_name",AccountPrefs.getRoleName(context));
        params.put("role_level",AccountPrefs.getRoleLevel(context));
        params.put("sid",AccountPrefs.getServerId(context));
        params.put("sname",AccountPrefs.getServerName(context));
        params.put("sversion",AccountPrefs.getSdkVersion(context));
        params.put("os","android");
        // The sign is computed before it is put into the map, so it never covers itself.
        String sign = computeSign(params,AccountPrefs.getAppKey(context));
        params.put("sign",sign);
        return appendEncodedQuery(url,params);
    }

    /**
     * Differs from buildBaseUrl only in sversion, which is the full SDK version with "android_"
     * removed, e.g. "android_1.2.3" becomes "1.2.3".
     */
    public static String buildRoleUrl(Context context,String url){
        HashMap<String,String> params = new HashMap<>();
        params.put("tm",System.currentTimeMillis() / 1000 +"");
        params.put("app_id",AccountPrefs.getAppId(context));
        params.put("cch_id",AccountPrefs.getChannelId(context));
        params.put("md_id",AccountPrefs.getMdId(context));
        params.put("device_id",DeviceIdCache.getInstance().getDeviceId(context));
        params.put("access_token",SdkConfig.accessToken);
        params.put("role_id",AccountPrefs.getRoleId(context));
        params.put("role_name",AccountPrefs.getRoleName(context));
        params.put("role_level",AccountPrefs.getRoleLevel(context));
        params.put("sid",AccountPrefs.getServerId(context));
        params.put("sname",AccountPrefs.getServerName(context));
        String sversion = AccountPrefs.getFullSdkVersion(context).replace("android_","");
        params.put("sversion",sversion);
        params.put("os","android");
        String sign = computeSign(params,AccountPrefs.getAppKey(context));
        params.put("sign",sign);
        return appendEncodedQuery(url,params);
    }


    /**
     * After signing it adds role_info, a JSON object of role and server fields encrypted with the
     * app key, so role_info is outside the sign. If building the JSON throws, the URL is sent
     * without role_info.
     */
    public static String buildRoleInfoUrl(Context context,String url){
        HashMap<String,String> params = new HashMap<>();
        params.put("tm",System.currentTimeMillis() / 1000 +"");
        params.put("app_id",AccountPrefs.getAppId(context));
        params.put("cch_id",AccountPrefs.getChannelId(context));
        params.put("md_id",AccountPrefs.getMdId(context));
        params.put("device_id",DeviceIdCache.getInstance().getDeviceId(context));
        params.put("access_token",SdkConfig.accessToken);
        params.put("role_id",AccountPrefs.getRoleId(context));
        params.put("role_name",AccountPrefs.getRoleName(context));
        params.put("role_level",AccountPrefs.getRoleLevel(context));
        params.put("sid",AccountPrefs.getServerId(context));
        params.put("sname",AccountPrefs.getServerName(context));
        String sversion = AccountPrefs.getFullSdkVersion(context).replace("android_","");
        params.put("sversion",sversion);
        params.put("os","android");
        String sign = computeSign(params,AccountPrefs.getAppKey(context));
        params.put("sign",sign);

        JSONObject roleInfo = new JSONObject();
        try {
            roleInfo.put("role_id",AccountPrefs.getRoleId(context));
            roleInfo.put("role_name",AccountPrefs.getRoleName(context));
            roleInfo.put("server_id",AccountPrefs.getServerId(context));
            roleInfo.put("server_name",AccountPrefs.getServerName(context));

            String roleInfoString = CipherUtils.encrypt(roleInfo.toString(),AccountPrefs.getAppKey(context));
            params.put("role_info",roleInfoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appendEncodedQuery(url,params);
    }


    /**
     * Takes access_token from AccountPrefs rather than SdkConfig. It adds app version, device
     * model and brand, OS version and network type to the signed fields, and openid is put in only
     * after signing.
     */
    public static String buildDeviceInfoUrl(Context context,String url){
        HashMap<String,String> params = new HashMap<>();
        params.put("tm",System.currentTimeMillis() / 1000 +"");
        params.put("app_id",AccountPrefs.getAppId(context));
        params.put("cch_id",AccountPrefs.getChannelId(context));
        params.put("md_id",AccountPrefs.getMdId(context));
        params.put("device_id",DeviceIdCache.getInstance().getDeviceId(context));
        params.put("access_token", AccountPrefs.getAccessToken(context));
        params.put("role_id",AccountPrefs.getRoleId(context));
        params.put("role_name",AccountPrefs.getRoleName(context));
        params.put("role_level",AccountPrefs.getRoleLevel(context));
        params.put("sid",AccountPrefs.getServerId(context));
        params.put("sname",AccountPrefs.getServerName(context));
        String sversion = AccountPrefs.getFullSdkVersion(context).replace("android_","");
        params.put("sversion",sversion);
        params.put("os","android");
        params.put("app_ver", AppUtils.getAppVersionName(context));
        params.put("device_model", DeviceUtils.getModel());
        params.put("device_brand", DeviceUtils.getManufacturer());
        params.put("os_ver", Build.VERSION.RELEASE);
        params.put("net", DeviceUtils2.getNetworkType(context));

        String sign = computeSign(params,AccountPrefs.getAppKey(context));
        params.put("sign",sign);
        params.put("openid",SdkConfig.openId);
        return appendEncodedQuery(url,params);
    }

    /**
     * Sends the given id with app, device and version fields but no timestamp, token or sign. id
     * must be non-null, because appendEncodedQuery trims every value.
     */
    public static String buildIdUrl(Context context,String url,String id){
        HashMap<String,String> params = new HashMap<>();
        params.put("id",id);
        params.put("app_id",AccountPrefs.getAppId(context));
        params.put("cch_id",AccountPrefs.getChannelId(context));
        params.put("md_id",AccountPrefs.getMdId(context));
        params.put("device_id",DeviceIdCache.getInstance().getDeviceId(context));
        params.put("sdk_ver",AccountPrefs.getSdkVersion(context));
        params.put("app_ver", AppUtils.getAppVersionName(context));
        params.put("app_vercode", AppUtils.getAppVersionCode(context) +"");

        return appendEncodedQuery(url,params);
    }

}
