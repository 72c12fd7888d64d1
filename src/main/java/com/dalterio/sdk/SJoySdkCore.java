/*
 * Runs the SDK's own flows through a lazily created singleton. init records the device and
 * prepares phone auth before handing the result callback to SdkInitializer, and login and
 * switching go to LoginManager. pay turns a PayInfo into a JSON order for the cashier activity,
 * and exit asks the player through a dialog. Session state lives in SdkConfig: notifyLogout resets
 * it, while pay and notifyLoginSuccess read it. The lifecycle methods pass resume, pause and
 * destroy on to VerifyManager and LoginManager.
 */
package com.dalterio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalterio.framework.callback.RSActionCallback;
import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.callback.RSServiceIssueCallback;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.config.UrlConfig;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.DialogUtils;
import com.dalterio.module.common.active.VerifyManager;
import com.dalterio.module.control.SdkEvents;
import com.dalterio.module.idverify.ThirdPartySession;
import com.dalterio.module.login.LoginManager;
import com.dalterio.module.pay.PayActivityLauncher;
import com.dalterio.module.startup.SdkInitializer;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.sdk.model.PayInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * SDK 原生流程：初始化、登录、切换账号、充值、退出
 */
public class SJoySdkCore {

    private static final String TAG = "SJoySdkCore";

    private static SJoySdkCore instance;

    /** 长连接消息处理用的 SdkEvents，全局唯一 */
    private final SdkEvents sdkEvents = new SdkEvents();

    private RSServiceIssueCallback serviceIssueCallback;

    /**
     * Synchronized, so threads racing on the first call still share one instance and therefore one
     * SdkEvents.
     */
    public static synchronized SJoySdkCore getInstance() {
        if (instance == null) {
            instance = new SJoySdkCore();
        }
        return instance;
    }

    /**
     * The cast for phone auth requires an Activity context. Device tracking and phone auth setup
     * both run before SdkInitializer receives the callback.
     */
    public void init(Context context, String channel, RSResultCallback callback) {
        Logger2.log(TAG, "init channel --> " + channel);
        TrackReporter.initDevice(context);
        LoginManager.getInstance().initPhoneAuth((Activity) context);
        SdkInitializer.getInstance().init(context, callback);
    }

    /**
     * The callback is stored in LoginManager's shared instance, not in this class.
     */
    public void setLogoutCallback(RSResultCallback callback) {
        LoginManager.getInstance().setResultCallback(callback);
    }

    public void login(Context context, RSActionCallback callback) {
        LoginManager.getInstance().startLogin((Activity) context, callback);
    }

    /** 切换账号：LoginManager 中的 bind 流程 */
    public void switchAccount(Context context, RSActionCallback callback) {
        LoginManager.getInstance().startBind((Activity) context, callback);
    }

    /** 订单交给收银台，收银台把 trade_data 提交到 pay/order */
    public void pay(Context context, PayInfo payInfo, RSActionCallback callback) {
        // A null getter value makes JSONObject.put remove the key, so unset PayInfo fields are
        // left out of the order string.
        JSONObject order = new JSONObject();
        try {
            order.put("money", payInfo.getMoney());
            order.put("order_no", payInfo.getOrderNo());
            order.put("order_name", payInfo.getOrderName());
            order.put("order_ext", payInfo.getOrderExt());
            order.put("role_id", payInfo.getRoleId());
            order.put("role_name", payInfo.getRoleName());
            order.put("role_level", payInfo.getRoleLevel());
            order.put("server_id", payInfo.getServerId());
            order.put("server_name", payInfo.getServerName());
            // The uid comes from the current session in SdkConfig, not from PayInfo, so it is
            // whatever uid the session holds when pay is called.
            order.put("uid", SdkConfig.uid);
        } catch (JSONException e) {
            // On a JSON error the callback receives onFailed and the cashier activity is not
            // launched.
            callback.onFailed("pay data error.");
            return;
        }
        // Passes the pay/order URL and the order string to the cashier activity; the cast requires
        // an Activity context.
        PayActivityLauncher.launch((Activity) context, ApiUrls.url("pay/order"), order.toString(), callback);
    }

    public void exit(Context context, final RSActionCallback callback) {
        // The dialog is not cancelable, so back or an outside touch cannot close it and one of the
        // two buttons must be pressed.
        new AlertDialog.Builder(context)
                .setMessage("您确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // LoginManager's dialogs are closed before onSuccess, which receives an
                        // empty Bundle.
                        LoginManager.getInstance().dismissAllDialogs();
                        callback.onSuccess(new Bundle());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The cancel path reports exit_cancel through onCancel.
                        callback.onCancel("exit_cancel");
                    }
                }).show();
    }

    /** 注销：清空本次会话（uid、token、实名状态） */
    public void notifyLogout() {
        Logger2.log(TAG, "notifyLogout");
        // After the reset, pay and notifyLoginSuccess read the cleared uid and token from
        // SdkConfig.
        SdkConfig.reset();
    }

    /** 绑定手机提示确认后、密码状态已知时调用：以网页弹窗打开服务端的绑定手机页 */
    public void notifyLoginSuccess() {
        Logger2.log(TAG, "notifyLoginSuccess uid --> " + SdkConfig.uid);
        // access_token is always sent. f_token and source_type are added only when a third-party
        // token is set, so with fToken empty the query carries access_token alone.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", SdkConfig.accessToken);
        if (!TextUtils.isEmpty(ThirdPartySession.fToken)) {
            params.put("f_token", ThirdPartySession.fToken);
            params.put("source_type", ThirdPartySession.sourceType);
        }
        // The page is shown on LoginManager's current activity, because this method takes no
        // Context.
        DialogUtils.showWebDialog(LoginManager.getInstance().getActivity(), RequestParams.appendEncodedQuery(UrlConfig.bindPhoneUrl, params));
    }

    public SdkEvents getSdkEvents() {
        // Every caller gets the same SdkEvents, created together with the singleton.
        return sdkEvents;
    }

    public void setServiceIssueCallback(RSServiceIssueCallback callback) {
        this.serviceIssueCallback = callback;
    }

    public void onResume() {
        VerifyManager.getInstance().resume();
    }

    public void onPause() {
        VerifyManager.getInstance().pause();
    }

    /**
     * Closes the login dialogs before releasing VerifyManager.
     */
    public void onDestroy() {
        LoginManager.getInstance().dismissAllDialogs();
        VerifyManager.getInstance().release();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
