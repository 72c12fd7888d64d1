/*
 * Stand-in for a channel SDK's platform (not a real channel SDK): the app config's platform_class
 * names this class, so the channel ("M") flow runs here. It signs in a local channel user, answers
 * every payment unpaid and keeps the hooks it was called with in calls.
 */
package com.dalterio.stub.channel;

import android.content.Context;
import android.os.Bundle;

import com.dalterio.framework.config.SdkConfig;
import com.dalterio.msdk.platform.api.PlatformCore;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelPlatform extends PlatformCore {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static int userCount;

    @Override
    public void mInit(Context context) {
        calls.add("init");
        mCallBack.onInitSuccess();
    }

    @Override
    public void mUserLogin(Context context) {
        calls.add("login");
        mCallBack.onLoginSuccess(signIn());
    }

    @Override
    public void mUserSwitch(Context context) {
        calls.add("switch");
        mCallBack.onUserSwitchSuccess(signIn());
    }

    @Override
    public void mUserPay(Context context, HashMap<String, String> payInfos) {
        calls.add("pay " + payInfos.get("order_no_m"));
        mCallBack.onPayFail("channel_unpaid");
    }

    @Override
    public void mLogout() {
        calls.add("logout");
        mCallBack.onLogoutSuccess();
    }

    @Override
    public void mExitGame(Context context) {
        calls.add("exit");
        mCallBack.onExitGameSuccess();
    }

    @Override
    public void mRoleEnterGame(HashMap<String, String> infos) {
        calls.add("enter " + infos.get("roleId"));
    }

    @Override
    public void mSubmitExtendsInfo(String event, HashMap<String, String> infos) {
        calls.add("extends " + event);
    }

    @Override
    public void mCallExtendsAPI(Bundle bundle) {
        calls.add("api " + bundle.getString("action"));
    }

    @Override
    public void mOnResume() {
        calls.add("resume");
    }

    @Override
    public void mOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("permissions " + requestCode);
    }

    /** A new channel user each time; the SDK session takes its uid and token. */
    private Bundle signIn() {
        SdkConfig.uid = "ch" + (10000 + (++userCount));
        SdkConfig.accessToken = UUID.randomUUID().toString();
        Bundle bundle = new Bundle();
        bundle.putString("uid", SdkConfig.uid);
        bundle.putString("token", SdkConfig.accessToken);
        return bundle;
    }
}
