/*
 * Declares the operations a game calls on the SDK: setup with a channel and a result callback,
 * account login and switching, payment, reporting role events and extra info as string maps, a
 * generic Bundle call, opening the service and web pages, and exit. The remaining methods carry
 * Activity lifecycle events with the same names and parameters as the Activity callbacks, so the
 * host activity can pass each one on.
 */
package com.dalterio.msdk.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dalterio.msdk.SJoyMsdkCallback;

import java.util.HashMap;

/**
 * 游戏调用的 MSDK 接口
 */
public interface MsdkInterface {

    void doInit(Context context, String channel, SJoyMsdkCallback callback);

    void userLogin(Context context);

    void userSwitch(Context context);

    void userPay(Context context, HashMap<String, String> infos);

    void roleCreate(HashMap<String, String> infos);

    void roleEnterGame(HashMap<String, String> infos);

    void roleUpgrade(HashMap<String, String> infos);

    void roleUpdate(HashMap<String, String> infos);

    void submitExtendsInfo(String type, HashMap<String, String> infos);

    void callExtendsAPI(Bundle bundle);

    void openSdkCustomerService(Context context);

    void openSdkWebPage(Context context, String targetUrl, String type);

    void doExitGame(Context context);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onWindowFocusChanged(boolean hasFocus);
}
