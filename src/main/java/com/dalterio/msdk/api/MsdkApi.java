/*
 * Builds signed form posts for channel order creation and role creation time lookup. Each copies
 * its inputs into a map, adds session values from SdkConfig, signs it through
 * RequestParams.signParams and hands the callback straight to HttpClient.
 */
package com.dalterio.msdk.api;

import android.content.Context;

import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.RequestParams;

import java.util.HashMap;

/**
 * 渠道下单与角色创建时间查询，回调给出服务端返回的原始内容
 */
public class MsdkApi {

    // 参数：游戏的订单字段（money、order_no、order_name、order_ext、role_id、role_name、role_level、server_id、server_name）、
    // uid、access_token、channel、pay_ext 及公共参数和签名
    public static void requestPay(Context context, HashMap<String, String> payInfos, String payDataExtra, RSHttpCallback callback) {
        // Copying keeps the caller's map unchanged; the session keys added below overwrite
        // same-named game fields.
        HashMap<String, String> params = new HashMap<>(payInfos);
        params.put("uid", SdkConfig.uid);
        params.put("access_token", SdkConfig.accessToken);
        params.put("channel", AccountPrefs.getChannel(context));
        params.put("pay_ext", payDataExtra);
        HttpClient.post(ApiUrls.channelCreateOrderUrl, RequestParams.signParams(context, params), callback);
    }

    // 参数：server_id、role_name、uid 及公共参数和签名；data 为 {"create_time": 秒}
    public static void queryRoleCreateTime(Context context, String serverId, String roleName, RSHttpCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("server_id", serverId);
        params.put("role_name", roleName);
        params.put("uid", SdkConfig.uid);
        // Unlike requestPay, this request adds no access_token or channel.
        HttpClient.post(ApiUrls.roleCreateTimeUrl, RequestParams.signParams(context, params), callback);
    }
}
