/*
 * Gives every channel hook a do-nothing default, so a subclass overrides only what its channel
 * needs. The three certification flags answer false, and the certification page and info calls
 * never invoke their callback unless overridden. The platform config arrives through
 * setPlatformConfig into the mConfig field inherited from PlatformAdapter.
 */
package com.dalterio.msdk.platform.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.msdk.adapter.PlatformAdapter;
import com.dalterio.msdk.model.MacBean;

import java.util.HashMap;

/**
 * 平台基类：PlatformAdapter 走渠道流程时调用的 m* 方法。渠道平台覆盖所需的方法，
 * 通过 mCallBack 回调结果；SDK 自有平台走原生流程，不需要覆盖。
 */
public abstract class PlatformCore extends PlatformAdapter {

    /**
     * Replaces the whole config object; a later call overwrites the earlier bean rather than
     * merging with it.
     */
    public void setPlatformConfig(MacBean config) {
        mConfig = config;
    }

    public void mInit(Context context) {
    }

    public void mUserLogin(Context context) {
    }

    public void mUserSwitch(Context context) {
    }

    /**
     * Receives the game's pay map unchanged; the base class ignores it.
     */
    public void mUserPay(Context context, HashMap<String, String> payInfos) {
    }

    public void mLogout() {
    }

    public void mExitGame(Context context) {
    }

    public void mRoleCreate(HashMap<String, String> infos) {
    }

    public void mRoleEnterGame(HashMap<String, String> infos) {
    }

    public void mRoleUpgrade(HashMap<String, String> infos) {
    }

    public void mRoleUpdate(HashMap<String, String> infos) {
    }

    /**
     * The event name and the info map are passed through as given, for the channel subclass to
     * interpret.
     */
    public void mSubmitExtendsInfo(String event, HashMap<String, String> infos) {
    }

    public void mCallExtendsAPI(Bundle bundle) {
    }

    public void mOnStart() {
    }

    public void mOnRestart() {
    }

    public void mOnResume() {
    }

    public void mOnPause() {
    }

    public void mOnStop() {
    }

    public void mOnDestroy() {
    }

    public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void mOnNewIntent(Intent intent) {
    }

    public void mOnConfigurationChanged(Configuration newConfig) {
    }

    public void mOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void mOnWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Each of the three flags answers false unless a subclass overrides it. The flags are
     * independent of whether the matching show or get method is overridden.
     */
    public boolean mIsSupportCertification() {
        return false;
    }

    public boolean mIsSupportCertificationPage() {
        return false;
    }

    public boolean mIsSupportCertificationInfo() {
        return false;
    }

    /**
     * The default body never calls the callback, so anything waiting on it gets no answer unless a
     * subclass overrides this method. The same holds for the three certification methods that
     * follow.
     */
    public void mShowCertificationPage(RSResultCallback callback, boolean isPlatform) {
    }

    public void mGetCertificationInfo(RSResultCallback callback) {
    }

    public void mShowPlatformCertificationPage(RSResultCallback callback) {
    }

    public void mGetPlatformCertificationInfo(RSResultCallback callback) {
    }
}
