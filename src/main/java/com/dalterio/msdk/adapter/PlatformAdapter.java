/*
 * Implements the MSDK game interface by sending each call either to the native SJoySdkCore ("S"
 * path) or to the static PlatformCore channel object ("M" path); isToSelfFlow makes that choice
 * again on every call. doInit must run first, because it stores the context that routing reads and
 * wraps the game's callback so that login, logout, switch and exit results also release
 * anti-addiction state. Role calls save role fields to AccountPrefs, send tracking events and
 * forward to the platform. Entering a role connects OnLineManager, whose real-name results open
 * verification prompts that are guarded by the static verifyLock and isGameActive flags. Channel
 * payments first create a server order, and its reply decides between an in-app pay page and the
 * platform's own pay call.
 */
package com.dalterio.msdk.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalterio.framework.callback.RSActionCallback;
import com.dalterio.framework.callback.RSCertificationCallback;
import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.callback.RSServiceIssueCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.UrlConfig;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.framework.utils.DialogUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.account.api.SmsCodeApi;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.common.CustomerServiceDialog;
import com.dalterio.module.common.IdVerifyDialog;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.module.online.model.RealNameResult;
import com.dalterio.module.online.session.RaStarSessionStart;
import com.dalterio.module.online.session.RaStarSessionStop;
import com.dalterio.module.pay.PayActivityLauncher;
import com.dalterio.module.pay.SelectMoneyDialog;
import com.dalterio.module.share.RastarShareCore;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.api.MsdkApi;
import com.dalterio.msdk.interfaces.MsdkInterface;
import com.dalterio.msdk.model.MacBean;
import com.dalterio.msdk.platform.PlatformHelper;
import com.dalterio.msdk.platform.api.PlatformCore;
import com.dalterio.msdk.platform.ysdk.ScreenCaptureDrawable;
import com.dalterio.sdk.SJoySdkCore;
import com.dalterio.sdk.model.PayInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSDK 接口实现：根据 isToSelfFlow 走原生SDK流程，或通过 mPlatform 接入平台
 */
public class PlatformAdapter implements MsdkInterface {

    /**
     * Log tag that printMsg passes to Logger2 for every trace line in this class.
     */
    private static final String MY_LOG = "Platform";

    /**
     * 当前应用平台
     */
    public static PlatformCore mPlatform;
    /**
     * 回调消息对象
     */
    protected SJoyMsdkCallback mCallBack;

    /**
     * Set by doInit and read by isToSelfFlow, so every routing decision depends on doInit having
     * run first. Several dialogs and the pay launcher cast it to Activity, so it must be an
     * Activity whenever those paths run.
     */
    protected Context mContext;
    /**
     * Extra payload sent with every channel order request made by payPlatform.
     */
    protected String payDataExtra;
    /**
     * When non-null, its getShowExit value decides in doExitGame whether the plain system exit
     * dialog replaces the flow's own exit call.
     */
    protected MacBean mConfig;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Role map most recently given to roleCreate, roleEnterGame or roleUpgrade; onlineGameRole
     * reconnects anti-addiction reporting with it, so it stays null until one of those has stored
     * a map.
     */
    protected HashMap<String, String> mCurrentRoleInfo;

    /**
     * Kept so that a new open replaces the previous dialog, and so that onActivityResult can
     * forward results to it while it is showing.
     */
    private CustomerServiceDialog mCustomerServiceDialog;

    private ScreenCaptureDrawable mScreenCaptureDrawable;

    public void setScreenCaptureDrawable(ScreenCaptureDrawable drawable) {
        // Only the first non-null drawable is kept and later calls are ignored; passing null
        // leaves the slot open for a later call.
        if (mScreenCaptureDrawable == null) {
            mScreenCaptureDrawable = drawable;
        }
    }

    public ScreenCaptureDrawable getmScreenCaptureDrawable() {
        return mScreenCaptureDrawable;
    }

    /**
     * 设置系统故障监听回调
     *
     * @param callback 回调
     */
    public void setServiceIssueListener(RSServiceIssueCallback callback) {
        // Registers the listener directly on the SJoySdkCore singleton, so it applies whichever
        // flow isToSelfFlow selects.
        SJoySdkCore.getInstance().setServiceIssueCallback(callback);
    }

    /**
     * 设置平台
     *
     * @param platform 平台实例
     */
    public void setPlatform(PlatformCore platform) {
        // Stored in a static field, so every adapter instance shares one platform. It must be set
        // before any channel-path call, and also before role, extension and certification calls,
        // which use it in both flows.
        mPlatform = platform;
    }

    /**
     * 初始化操作
     *
     * @param context
     */
    @Override
    public void doInit(Context context, String gameId, SJoyMsdkCallback callback) {
        // The context has to be stored before isToSelfFlow runs, because that check reads
        // mContext.
        mContext = context;
        // Wrapping the callback here, before either flow starts, means mCallBack already exists
        // when init, login, logout or pay results arrive.
        initPlatformCallBack(callback);
        if (isToSelfFlow()) {
            printMsg("doInit S do.");
            doInitS(context);
        } else {
            printMsg("doInit M do.");
            // Channel path hands initialization to the object given to setPlatform; if no platform
            // was set, this call throws a NullPointerException.
            mPlatform.mInit(context);
        }
    }

    /**
     * 用户登录
     *
     * @param context
     */
    @Override
    public void userLogin(Context context) {
        printMsg("userLogin do.");
        // Routing is worked out again on each call rather than cached, so a change to the
        // self-flow preference takes effect on the next login.
        if (isToSelfFlow()) {
            printMsg("userLogin S do.");
            userLoginS(context);
        } else {
            printMsg("userLogin M do");
            mPlatform.mUserLogin(context);
        }
    }

    /**
     * 用户切换
     *
     * @param activity
     */
    @Override
    public void userSwitch(Context activity) {
        printMsg("userSwitch do.");
        if (isToSelfFlow()) {
            userSwitchS(activity);
            printMsg("userSwitch S do.");
        } else {
            mPlatform.mUserSwitch(activity);
            printMsg("userSwitch M do");
        }
    }

    /**
     * Amount picker for payments that arrive with money "0". It is replaced, not reused, each time
     * such a payment comes in.
     */
    private SelectMoneyDialog mSelectMoneyDialog;

    /**
     * 用户付款
     *
     * @param context  上下文
     * @param payInfos 需要的参数map对象
     */
    @Override
    public void userPay(final Context context, final HashMap<String, String> payInfos) {
        printMsg("userPay do. payInfos --> " + DeviceUtils2.mapToString(payInfos));
        // A null map fails at once. mCallBack must already have been set by doInit, or this line
        // throws.
        if (payInfos == null) {
            mCallBack.onPayFail("支付参数为空！");
            return;
        }
        // Only a money value of exactly "0" opens the picker; any other value, including a missing
        // key, goes straight to the flow branches. Example: the game sends money "0", the player
        // picks "6", the map now holds "6", and userPay runs again and reaches the branches.
        if ("0".equals(payInfos.get("money"))) {
            // Any picker still on screen is dismissed first, so only one picker is shown at a
            // time.
            if (mSelectMoneyDialog != null && mSelectMoneyDialog.isShowing()) mSelectMoneyDialog.dismiss();
            mSelectMoneyDialog = null;
            // The picker is built on the stored mContext, not on the context argument.
            mSelectMoneyDialog = new SelectMoneyDialog(mContext, new SelectMoneyDialog.OnMoneySelectListener() {
                @Override
                public void onMoneySelected(String money) {
                    // The caller's own map is changed, so the chosen amount stays in it after the
                    // call.
                    payInfos.remove("money");
                    payInfos.put("money", money);
                    // Calling userPay again runs the zero check again, so choosing "0" would
                    // reopen the picker.
                    userPay(context, payInfos);
                }

                @Override
                public void onCancel() {
                    // Cancelling the picker reports the fixed reason pay_cancel.
                    mCallBack.onPayFail("pay_cancel");
                }
            }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true);
            mSelectMoneyDialog.show();
            return;
        }
        if (isToSelfFlow()) {
            printMsg("userPay S do.");
            userPayS(context, payInfos);
        } else {
            printMsg("userPay M do.");
            // On the channel path a server order is created first, and the platform's pay call is
            // made only from that order's reply.
            payPlatform(context, payInfos);
        }
    }

    private void payPlatform(final Context context, final HashMap<String, String> payInfos) {
        printMsg("payPlatform do.");
        // A transport failure passes only its message to the game as a pay failure; the error code
        // is not used.
        MsdkApi.requestPay(context, payInfos, payDataExtra, new RSHttpCallback() {
            @Override
            public void onSuccess(String content) {
                handlePayReqSuccess(context, content, payInfos);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                handlePayReqFail(context, errorMsg);
            }
        });
    }

    private void handlePayReqFail(Context context, String errorMsg) {
        printMsg("handlePayReqFail do. errorMsg --> " + errorMsg);
        mCallBack.onPayFail(errorMsg);
    }

    private void handlePayReqSuccess(Context context, String content, HashMap<String, String> payInfos) {
        // An empty or null body counts as a pay failure before any parsing happens.
        if (TextUtils.isEmpty(content)) {
            printMsg("pay fail. http content is null.");
            mCallBack.onPayFail("pay fail. http content is null.");
            return;
        }
        try {
            JSONObject contentJo = new JSONObject(content);
            // code, data and msg are all required. A missing field makes getInt or getString
            // throw, which lands in the JSONException catch; that catch reports a format error for
            // the order URL and fails the payment.
            int code = contentJo.getInt("code");
            String data = contentJo.getString("data");
            String msg = contentJo.getString("msg");

            switch (code) {
                // For this group of server codes the message is shown as a toast. The code != 200
                // check below still reports the same message as a pay failure.
                case -5029:
                case -5028:
                case -5027:
                case -5026:
                case -5025:
                case -5024:
                case -5023:
                case -5022:
                case -5021:
                    ToastUtils.showShort(context, msg);
                    break;
                // Asks for real-name verification. The platform's page is used when the last
                // anti-addiction result left isRastarCertificationDialog false and the platform
                // supports the page; otherwise the SDK's IdVerifyDialog is shown. In both cases
                // the payment still fails below.
                case -5014:
                    if (!isRastarCertificationDialog && mPlatform.mIsSupportCertificationPage()) {
                        // verifyLock keeps a second verification prompt from opening while one is
                        // already up, and nothing opens while the game is marked inactive.
                        if (verifyLock || !isGameActive) break;
                        // The lock is taken before showing the prompt and released in each outcome
                        // callback; further prompts stay blocked until one of those callbacks
                        // runs.
                        verifyLock = true;
                        // If the page succeeds, platform certification info is queried again; if
                        // it fails, the server message is shown as a toast.
                        showPlatformCertificationPage(new RSResultCallback() {
                            @Override
                            public void onSuccess(Bundle bundle) {
                                verifyLock = false;
                                getPlatformCertificationInfo(new RSResultCallback() {
                                    @Override
                                    public void onSuccess(Bundle info) {
                                        int verifyCode = info.getInt("rs_verify_code");
                                    }

                                    @Override
                                    public void onFail(String message) {
                                    }
                                });
                            }

                            @Override
                            public void onFail(String message) {
                                verifyLock = false;
                                ToastUtils.showShort(context, msg);
                            }
                        });
                        break;
                    }
                    if (verifyLock || !isGameActive) break;
                    verifyLock = true;
                    // Needs mContext to be an Activity. Cancelling the dialog queries platform
                    // certification info again, and confirming logs the user out through the
                    // platform.
                    showVerifyDialog((Activity) mContext, true, new IdVerifyDialog.VerifyCallback() {
                        @Override
                        public void onCancelled() {
                            verifyLock = false;
                            getPlatformCertificationInfo(new RSResultCallback() {
                                @Override
                                public void onSuccess(Bundle info) {
                                    int verifyCode = info.getInt("rs_verify_code");
                                }

                                @Override
                                public void onFail(String message) {
                                }
                            });
                        }

                        @Override
                        public void onConfirmed() {
                            verifyLock = false;
                            mPlatform.mLogout();
                        }
                    });
                    break;
            }

            // Every code other than 200 ends here, including those handled by the switch above, so
            // the game always gets onPayFail with the server message.
            if (code != 200) {
                printMsg("pay fail. server error, msg --> " + msg);
                mCallBack.onPayFail(msg);
                return;
            }

            // data holds a JSON object encoded as a string, so it is parsed a second time.
            JSONObject dataJo = new JSONObject(data);
            // Both values stay empty unless the device block decrypts to JSON that has both id and
            // pay_url. Any failure while doing so is caught and ignored, and the empty values lead
            // to the platform pay call.
            String pay_url = "", deviceId = "";
            try {
                if (dataJo.has("device")) {
                    String deviceBz = dataJo.getString("device");
                    // The device field is decrypted with CipherUtils, using mContext, before it is
                    // parsed as JSON.
                    String deviceStr = CipherUtils.decrypt(mContext, deviceBz);
                    JSONObject deviceJo = new JSONObject(deviceStr);
                    if (deviceJo.has("id") && deviceJo.has("pay_url")) {
                        deviceId = deviceJo.getString("id");
                        pay_url = deviceJo.getString("pay_url");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Only when the device id equals this fixed value and trade_data is non-empty does
                // the payment go to PayActivityLauncher instead of the platform.
                if (!TextUtils.isEmpty(deviceId) && "ff9aCXiM".equals(deviceId)) {
                    String trade_data = "";
                    if (dataJo.has("trade_data")) trade_data = dataJo.getString("trade_data");
                    if (!TextUtils.isEmpty(trade_data)) {
                        // Launcher results become onPaySuccess with an empty Bundle, or the fixed
                        // reasons pay_cancel or pay_fail; the return skips the platform pay call.
                        PayActivityLauncher.launch((Activity) mContext, pay_url, trade_data, new RSActionCallback() {
                            @Override
                            public void onSuccess(Bundle bundle) {
                                mCallBack.onPaySuccess(new Bundle());
                            }

                            @Override
                            public void onCancel(String message) {
                                mCallBack.onPayFail("pay_cancel");
                            }

                            @Override
                            public void onFailed(String message) {
                                mCallBack.onPayFail("pay_fail");
                            }
                        });
                        return;
                    }
                }
            } catch (Exception e) {
                // Exceptions here, such as a failed Activity cast, are logged and the code falls
                // through to the platform pay call.
                e.printStackTrace();
            }


            // A missing order number or channel data defaults to an empty string instead of
            // failing the payment.
            String r_order_no = "";
            if (dataJo.has("r_order_no")) {
                r_order_no = dataJo.getString("r_order_no");
            }
            String cch_data = "";
            if (dataJo.has("cch_data")) {
                cch_data = dataJo.getString("cch_data");
            }

            // The server order number and channel data are added to the caller's map under
            // order_no_m and order_cch_data before the map goes to the platform's pay call.
            payInfos.put("order_no_m", r_order_no);
            payInfos.put("order_cch_data", cch_data);
            mPlatform.mUserPay(context, payInfos);
        } catch (JSONException e) {
            e.printStackTrace();
            printMsg("pay fail. data parse exception --> " + e.toString());
            // A parse failure is reported against the channel order URL before the game is told.
            TrackReporter.trackSdkResponseFormatError(mContext, ApiUrls.channelCreateOrderUrl);
            mCallBack.onPayFail("data parse exception.");
        }
    }

    /**
     * 创建角色
     *
     * @param infos 对应的参数内容
     */
    @Override
    public void roleCreate(HashMap<String, String> infos) {
        printMsg("roleCreate do. infos --> " + DeviceUtils2.mapToString(infos));
        // Role fields are saved to AccountPrefs first, then the create event is tracked. Unlike
        // role entry, no anti-addiction connection is started here.
        updateRoleInfos(infos);
        TrackReporter.trackRoleAction(mContext, "create", infos);
        mCurrentRoleInfo = infos;
        // The platform is called even on the self flow, so mPlatform must be set.
        mPlatform.mRoleCreate(infos);
    }

    /**
     * 进入游戏
     *
     * @param infos 参数内容
     */
    @Override
    public void roleEnterGame(final HashMap<String, String> infos) {
        printMsg("roleEnterGame do. infos --> " + DeviceUtils2.mapToString(infos));
        // infos must be non-null. A missing, empty or "-1" creation time is fetched from the
        // server first; any other value skips the fetch.
        String createTime = infos.get("timeCreate");
        if (TextUtils.isEmpty(createTime) || "-1".equals(createTime)) {
            // 角色创建时间
            handleRoleCreateTime(infos, new RSResultCallback() {
                @Override
                public void onSuccess(Bundle bundle) {
                    String _createTime = bundle.getString("create_time");
                    // The fetched time is written into the caller's map, and timeLevelUp is set to
                    // an empty string when the role enters.
                    infos.put("timeCreate", _createTime);
                    infos.put("timeLevelUp","");

                    printMsg("roleEnterGame createTime --> " + _createTime);
                    updateRoleInfos(infos);
                    TrackReporter.trackRoleAction(mContext, "enter", infos);
                    mCurrentRoleInfo = infos;
                    // mCurrentRoleInfo is the same object as infos at this point, so this checks
                    // the creation time that was just written.
                    if (!TextUtils.isEmpty(mCurrentRoleInfo.get("timeCreate"))) {
                        mPlatform.mRoleEnterGame(infos);
                    }
                    //防沉迷上报
                    OnLineManager.getOrCreate(SJoySdkCore.getInstance().getSdkEvents()).connect(mContext, infos);
                    // Anti-addiction reporting was connected with the role map just before this,
                    // and its real-name results now go to mVerifyCallback, which may open
                    // verification prompts or log the user out.
                    OnLineManager.getInstance().setRealNameListener(mVerifyCallback);
                    // A session is started only when PlatformHelper.isRaStarPlatform is true for
                    // the context.
                    if (PlatformHelper.isRaStarPlatform(mContext)) {
                        RaStarSessionStart.getInstance().start(mContext);
                    }
                }

                @Override
                public void onFail(String message) {
                    // 兼容方案
                    String _createTime = "-1";
                    // If the creation time still can't be obtained after the retry, both times are
                    // set to "-1" and entry goes on, so role entry does not depend on this lookup.
                    String levelUpTime = "-1";
                    infos.put("timeCreate", _createTime);
                    infos.put("timeLevelUp", levelUpTime);
                    mCurrentRoleInfo = infos;
                    updateRoleInfos(infos);
                    TrackReporter.trackRoleAction(mContext, "enter", infos);
                    mCurrentRoleInfo = infos;
                    // Unlike the success branch, this forwards to the platform without checking
                    // the creation time.
                    mPlatform.mRoleEnterGame(infos);
                    //防沉迷上报
                    OnLineManager.getOrCreate(SJoySdkCore.getInstance().getSdkEvents()).connect(mContext, infos);
                    OnLineManager.getInstance().setRealNameListener(mVerifyCallback);
                    if (PlatformHelper.isRaStarPlatform(mContext)) {
                        RaStarSessionStart.getInstance().start(mContext);
                    }
                }
            });
        } else {
            // 角色创建时间
            updateRoleInfos(infos);
            // A creation time supplied by the caller is used as given; the map is saved and
            // tracked without any server call.
            TrackReporter.trackRoleAction(mContext, "enter", infos);
            mCurrentRoleInfo = infos;
            mPlatform.mRoleEnterGame(infos);
            //防沉迷上报
            OnLineManager.getOrCreate(SJoySdkCore.getInstance().getSdkEvents()).connect(mContext, infos);
            OnLineManager.getInstance().setRealNameListener(mVerifyCallback);
            if (PlatformHelper.isRaStarPlatform(mContext)) {
                RaStarSessionStart.getInstance().start(mContext);
            }
        }
    }

    /**
     * 角色升级
     *
     * @param infos 参数内容
     */
    @Override
    public void roleUpgrade(HashMap<String, String> infos) {
        printMsg("roleUpgrade do. infos --> " + DeviceUtils2.mapToString(infos));
        // Uses the same creation-time lookup as roleEnterGame; on that path both callbacks set
        // timeLevelUp to the current Unix time in seconds.
        String createTime = infos.get("timeCreate");
        if (TextUtils.isEmpty(createTime) || "-1".equals(createTime)) {
            // 角色创建时间
            handleRoleCreateTime(infos, new RSResultCallback() {
                @Override
                public void onSuccess(Bundle bundle) {
                    String _createTime = bundle.getString("create_time");
                    infos.put("timeCreate", _createTime);
                    // Integer division drops the milliseconds; for example, 1700000000456 ms
                    // becomes "1700000000".
                    String levelUpTime = System.currentTimeMillis() / 1000 + "";
                    infos.put("timeLevelUp", levelUpTime);

                    printMsg("roleUpgrade createTime --> " + _createTime);
                    updateRoleInfos(infos);
                    TrackReporter.trackRoleAction(mContext, "up_level", infos);
                    mCurrentRoleInfo = infos;
                    if (!TextUtils.isEmpty(mCurrentRoleInfo.get("timeCreate"))) {
                        mPlatform.mRoleUpgrade(infos);
                    }
                }

                @Override
                public void onFail(String message) {
                    String _createTime = "-1";
                    infos.put("timeCreate", _createTime);
                    String levelUpTime = System.currentTimeMillis() / 1000 + "";
                    infos.put("timeLevelUp", levelUpTime);
                    mCurrentRoleInfo = infos;
                    updateRoleInfos(infos);
                    TrackReporter.trackRoleAction(mContext, "up_level", infos);
                    mCurrentRoleInfo = infos;
                    mPlatform.mRoleUpgrade(infos);
                }
            });
        } else {
            // 角色创建时间
            updateRoleInfos(infos);
            // When the creation time is already known, the caller's own timeLevelUp is kept
            // unchanged.
            TrackReporter.trackRoleAction(mContext, "up_level", infos);
            mCurrentRoleInfo = infos;
            mPlatform.mRoleUpgrade(infos);
        }
    }

    private void handleRoleCreateTime(HashMap<String, String> infos, RSResultCallback callback) {
        // Only serverId and roleName are sent in the lookup; roleId is read but not passed on.
        final String serverId = infos.get("serverId");
        final String roleName = infos.get("roleName");
        final String roleId = infos.get("roleId");
        // The first attempt's success goes straight to the caller's callback.
        getRoleCreateTime(serverId, roleName, new RSResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                callback.onSuccess(bundle);
            }

            @Override
            public void onFail(String message) {
                // 如果失败，3秒后重试一次
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The single retry runs 3000 ms later on the main looper. A second failure
                        // replaces the server's message with a fixed one, and no further attempts
                        // are made.
                        getRoleCreateTime(serverId, roleName, new RSResultCallback() {
                            @Override
                            public void onSuccess(Bundle bundle) {
                                callback.onSuccess(bundle);
                            }

                            @Override
                            public void onFail(String message) {
                                callback.onFail("获取时间失败");
                            }
                        });

                    }
                }, 3000);
            }
        });
    }

    private void getRoleCreateTime(String serverId, String roleName, RSResultCallback callback) {
        // The reply becomes a Bundle with create_time as a decimal string only when code is 200
        // and data.create_time is a positive number; every other outcome reaches callback.onFail.
        MsdkApi.queryRoleCreateTime(mContext, serverId, roleName, new RSHttpCallback() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject contentJo = new JSONObject(content);
                    int code = contentJo.getInt("code");
                    // msg is read before the code check, so a reply without msg fails through the
                    // outer catch even when code is 200.
                    String msg = contentJo.getString("msg");
                    if (code == 200) {
                        try {
                            // The body is parsed again to reach data. A missing data object throws
                            // into the inner catch, which reports a format error for the
                            // role-create-time URL.
                            JSONObject joRoot = new JSONObject(content);
                            joRoot = joRoot.getJSONObject("data");
                            if (joRoot.has("create_time")) {
                                long createTime = joRoot.getLong("create_time");
                                // Zero or negative times count as failures; for example,
                                // create_time 0 gives the "create_time的值不正确" message.
                                if (createTime > 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("create_time", createTime + "");
                                    callback.onSuccess(bundle);
                                } else {
                                    callback.onFail("create_time的值不正确");
                                }
                            } else {
                                callback.onFail("json数据没有字段：create_time");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            TrackReporter.trackSdkResponseFormatError(mContext, ApiUrls.roleCreateTimeUrl);
                            callback.onFail("解析角色创建时间发生错误.");
                        }
                    } else {
                        callback.onFail(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    TrackReporter.trackSdkResponseFormatError(mContext, ApiUrls.roleCreateTimeUrl);
                    callback.onFail("数据解析错误");
                }

            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // A transport failure passes only its message on; the error code is dropped.
                callback.onFail(errorMsg);
            }
        });
    }

    /**
     * 角色信息更新
     *
     * @param infos
     */
    @Override
    public void roleUpdate(HashMap<String, String> infos) {
        printMsg("roleUpdate do. infos --> " + DeviceUtils2.mapToString(infos));
        // Unlike updateRoleInfos, this saves neither balance nor timeCreate, and infos must be
        // non-null.
        AccountPrefs.setRoleId(mContext, infos.get("roleId"));
        AccountPrefs.setRoleName(mContext, infos.get("roleName"));
        AccountPrefs.setRoleLevel(mContext, infos.get("roleLevel"));
        AccountPrefs.setServerId(mContext, infos.get("serverId"));
        AccountPrefs.setServerName(mContext, infos.get("serverName"));
        AccountPrefs.setVip(mContext, infos.get("vip"));
        AccountPrefs.setPartyName(mContext, infos.get("partyName"));
        AccountPrefs.setExtra(mContext, infos.get("extra"));
        AccountPrefs.setRealServerId(mContext, infos.get("realServerId"));
        AccountPrefs.setRealServerName(mContext, infos.get("realServerName"));
        TrackReporter.trackRoleAction(mContext, "update", infos);
        // The update is forwarded to the platform in both flows.
        mPlatform.mRoleUpdate(infos);
    }

    public void updateRoleInfos(HashMap<String, String> infos) {
        // Null-safe, unlike roleUpdate, and it also saves balance and the creation time.
        if (infos != null) {
            AccountPrefs.setRoleId(mContext, infos.get("roleId"));
            AccountPrefs.setRoleName(mContext, infos.get("roleName"));
            AccountPrefs.setRoleLevel(mContext, infos.get("roleLevel"));
            AccountPrefs.setServerId(mContext, infos.get("serverId"));
            AccountPrefs.setServerName(mContext, infos.get("serverName"));
            AccountPrefs.setBalance(mContext, infos.get("balance"));
            AccountPrefs.setVip(mContext, infos.get("vip"));
            AccountPrefs.setTimeCreate(mContext, infos.get("timeCreate"));
            AccountPrefs.setPartyName(mContext, infos.get("partyName"));
            AccountPrefs.setExtra(mContext, infos.get("extra"));
            AccountPrefs.setRealServerId(mContext, infos.get("realServerId"));
            AccountPrefs.setRealServerName(mContext, infos.get("realServerName"));
        }
    }

    /**
     * 提交扩展数据
     *
     * @param event 提交的事件类型
     * @param infos 需要的参数
     */
    @Override
    public void submitExtendsInfo(String event, HashMap<String, String> infos) {
        printMsg("submitExtendsInfo do. infos --> " + DeviceUtils2.mapToString(infos));
        // There is no flow check here; extension data always goes to the platform.
        mPlatform.mSubmitExtendsInfo(event, infos);
    }

    /**
     * 调用扩展方法
     *
     * @param bundle 参数内容
     */
    @Override
    public void callExtendsAPI(Bundle bundle) {
        // bundle must be non-null because its toString is used for the log line.
        printMsg("callExtendsAPI do. bundle --> " + bundle.toString());
        mPlatform.mCallExtendsAPI(bundle);
    }

    /**
     * 退出游戏
     *
     * @param context 上下文进行回调处理
     */
    @Override
    public void doExitGame(final Context context) {
        printMsg("doExitGame do.");
        // The system dialog is used only when a config exists and its flag is not 1. A null
        // config, or a flag of 1, goes to the flow's own exit call.
        if (mConfig != null && mConfig.getShowExit() != 1) showAndroidExit();
        else {
            if (isToSelfFlow()) {
                exitGameS(context);
            } else {
                mPlatform.mExitGame(context);
            }
        }
    }

    /**
     * 打开客服系统
     *
     * @param activity
     */
    @Override
    public void openSdkCustomerService(Context activity) {
        printMsg("openSdkCustomerService do.");
        // Any existing dialog is dismissed and dropped, so only the newest instance exists and
        // receives activity results.
        if (mCustomerServiceDialog != null) {
            if (mCustomerServiceDialog.isShowing()) mCustomerServiceDialog.dismiss();
            mCustomerServiceDialog = null;
        }
        // The page URL is built by RequestParams from the configured customer service URL together
        // with device information.
        String url = RequestParams.buildDeviceInfoUrl(activity, UrlConfig.customerServiceUrl);
        mCustomerServiceDialog = new CustomerServiceDialog(activity, true, url)
                .showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true);
        mCustomerServiceDialog.show();
    }

    /**
     * 在webView中打开指定网页
     *
     * @param activity  上下文
     * @param targetUrl 网页的地址
     * @param urlType   网页的类型.
     */
    @Override
    public void openSdkWebPage(Context activity, String targetUrl, String urlType) {
        printMsg("openSdkWebPage do. targetUrl --> " + targetUrl + " type --> " + urlType);
        // If either value is empty, nothing opens. The type rs_web_dialog_type shows the page in
        // an in-app dialog; any other type opens the full web page.
        if (!TextUtils.isEmpty(targetUrl) && !TextUtils.isEmpty(urlType)) {
            if (urlType.equals("rs_web_dialog_type")) {
                DialogUtils.showWebDialog(activity, targetUrl);
            } else {
                DialogUtils.openWebPage(activity, targetUrl);
            }
        }
    }

    ///////////////////////////////////////////activity life method///////////////////////////////////////////
    @Override
    public void onStart() {
        printMsg("onStart do.");
        // Start, restart, new intent and permission results go only to the channel platform; the
        // self flow ignores them.
        if (!isToSelfFlow()) {
            mPlatform.mOnStart();
        }
    }

    @Override
    public void onRestart() {
        printMsg("onRestart do.");
        if (!isToSelfFlow()) {
            mPlatform.mOnRestart();
        }
    }

    @Override
    public void onResume() {
        printMsg("onResume do.");
        if (!isToSelfFlow()) {
            // isGameActive is set here only on the channel path; it also gates every verification
            // prompt.
            isGameActive = true;
            mPlatform.mOnResume();
        } else {
            // Self-flow lifecycle calls are forwarded only after doInitS has created the core;
            // calls that arrive earlier are dropped.
            if (mSJoySdkCore != null) {
                mSJoySdkCore.onResume();
            }
            try {
                // Any Throwable from the share module is caught, so a failing share module cannot
                // break resume.
                RastarShareCore.getInstance().onResume();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // Runs in both flows. The start-duration message is built once for the emptiness check and
        // again for sending, and is sent only when non-empty.
        if (mContext != null && !TextUtils.isEmpty(OnLineManager.getInstance().buildStartDurationMessage(mContext))) {
            OnLineManager.getInstance().sendMessage(mContext, OnLineManager.getInstance().buildStartDurationMessage(mContext));
        }
    }

    @Override
    public void onPause() {
        printMsg("onPause do.");
        if (!isToSelfFlow()) {
            mPlatform.mOnPause();
        } else {
            if (mSJoySdkCore != null) {
                mSJoySdkCore.onPause();
            }
        }
    }

    @Override
    public void onStop() {
        printMsg("onStop do.");
        if (!isToSelfFlow()) {
            // Clearing isGameActive on stop keeps verification prompts from opening while the game
            // is in the background; this happens only on the channel path.
            isGameActive = false;
            mPlatform.mOnStop();
        }
        // Same pattern as resume, using the stop-duration message, and it runs in both flows.
        if (mContext != null && !TextUtils.isEmpty(OnLineManager.getInstance().buildStopDurationMessage(mContext))) {
            OnLineManager.getInstance().sendMessage(mContext, OnLineManager.getInstance().buildStopDurationMessage(mContext));
        }
    }

    @Override
    public void onDestroy() {
        printMsg("onDestroy do.");
        //防沉迷释放
        OnLineManager.getInstance().disposeService(mContext);
        if (PlatformHelper.isRaStarPlatform(mContext)) {
            RaStarSessionStop.getInstance().stop(mContext);
        }
        if (!isToSelfFlow()) {
            mPlatform.mOnDestroy();
        } else {
            if (mSJoySdkCore != null) {

                mSJoySdkCore.onDestroy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        printMsg("onActivityResult do.");
        if (!isToSelfFlow()) {
            mPlatform.mOnActivityResult(requestCode, resultCode, data);
        } else {
            if (mSJoySdkCore != null) {
                mSJoySdkCore.onActivityResult(requestCode, resultCode, data);
            }
        }
        // The customer service dialog receives results while it is showing, whichever flow is
        // active.
        if (mCustomerServiceDialog != null && mCustomerServiceDialog.isShowing()) {
            mCustomerServiceDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        printMsg("onNewIntent do.");
        if (!isToSelfFlow()) {
            mPlatform.mOnNewIntent(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        printMsg("onConfigurationChanged do.");
        if (!isToSelfFlow()) {
            mPlatform.mOnConfigurationChanged(newConfig);
        } else {
            if (mSJoySdkCore != null) {
                mSJoySdkCore.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        printMsg("onRequestPermissionsResult do.");
        if (!isToSelfFlow()) {
            mPlatform.mOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        printMsg("onWindowFocusChanged do.");
        // Needs a stored context; any Throwable from the platform is logged and ignored.
        if (mContext != null && !isToSelfFlow()) {
            try {
                mPlatform.mOnWindowFocusChanged(hasFocus);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 增加平台实名对接
     */
    public void showCertificationPage(final RSResultCallback callback) {
        printMsg("showCertificationPage do.");
        // On the channel path NoSuchMethodError is caught, because a platform class built without
        // this method throws it at runtime; the callback is then never called.
        if (!isToSelfFlow()) {
            try {
                mPlatform.mShowCertificationPage(callback, false);
            } catch (NoSuchMethodError methodError) {
                methodError.printStackTrace();
                printMsg("mShowCertificationPage is NotFound.");
            } catch (Exception exception) {
                exception.printStackTrace();
                printMsg("mShowCertificationPage is NotFound.");
            }
        } else {
            try {
                // On the self flow nothing happens if SdkConfig marks the user as already verified
                // or a query as pending.
                if (SdkConfig.realNameVerified) {
                    printMsg("该用户已实名");
                    return;
                }
                if (SdkConfig.idQueryPending) {
                    printMsg("实名认证中");
                    return;
                }
                // The Activity cast, and any Error or Exception from showing the dialog, are
                // caught below without calling the callback.
                showRastarVerifyDialog((Activity) mContext, false, new ConfirmDialog2.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        getCertificationInfo(new RSResultCallback() {
                            @Override
                            public void onSuccess(Bundle bundle) {
                                // Success means verification is pending or the age code is
                                // non-zero; code 0 with verifying false is reported as "未实名". A
                                // failed query reaches neither branch.
                                int ageInfo = bundle.getInt("rs_verify_code");
                                boolean verifying = bundle.getBoolean("rs_verifying");
                                // 当前实名为认证中或已实名
                                if (verifying || ageInfo != 0) callback.onSuccess(bundle);
                                    // 当前为未实名
                                else callback.onFail("未实名");
                            }

                            @Override
                            public void onFail(String message) {
                            }
                        });

                    }
                });
            } catch (Error error) {
                error.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Confirmation dialog used by showRastarVerifyDialog; it is replaced on each show.
     */
    private ConfirmDialog2 verifyIdDialog;
    /**
     * Set only by mVerifyCallback: true after result 2000, false after 2001 or 2002. While true,
     * handlePayReqSuccess skips the platform page and shows the SDK dialog.
     */
    private boolean isRastarCertificationDialog;

    private void showRastarVerifyDialog(final Activity activity, final boolean isPlatform, final ConfirmDialog2.ConfirmListener verifyCallback) {
        // Any dialog still on screen is dismissed before the new one is built, so only one stays
        // visible.
        if (verifyIdDialog != null && verifyIdDialog.isShowing()) verifyIdDialog.dismiss();
        verifyIdDialog = null;
        verifyIdDialog = new ConfirmDialog2(activity, isPlatform, verifyCallback)
                .showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true);
        verifyIdDialog.show();
    }

    /**
     * 查询实名认证信息
     */
    public void getCertificationInfo(final RSResultCallback callback) {
        printMsg("getCertificationInfo do.");
        // The channel path hands the query to the platform; if the method is missing or throws,
        // the failure is logged and the callback is not called.
        if (!isToSelfFlow()) {
            try {
                mPlatform.mGetCertificationInfo(callback);
            } catch (NoSuchMethodError methodError) {
                methodError.printStackTrace();
                printMsg("mGetCertificationInfo is NotFound.");
            } catch (Exception exception) {
                exception.printStackTrace();
                printMsg("mGetCertificationInfo is NotFound.");
            }
        } else {
            // Without a context the query is skipped and the callback never fires.
            if (mContext == null) return;
            try {
                SmsCodeApi.queryCertificationInfo(mContext, new HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        try {
                            // id_confirm "1" reports the age field as rs_verify_code. "2" means
                            // pending, with code 0. "0" or "3" means unverified, with code 0. Any
                            // other value, including a missing field, falls back to age. Where age
                            // is needed but absent, the callback fails.
                            JSONObject jo = new JSONObject(response.content);
                            String id_confirm = "";
                            if (jo.has("id_confirm")) id_confirm = jo.getString("id_confirm");
                            if (id_confirm.equals("1")) {
                                if (jo.has("age")) {
                                    final Bundle bundle = new Bundle();
                                    bundle.putInt("rs_verify_code", jo.getInt("age"));
                                    bundle.putBoolean("rs_verifying", false);
                                    callback.onSuccess(bundle);
                                } else {
                                    callback.onFail("age is missing.");
                                }
                            } else {
                                if (id_confirm.equals("2")) {
                                    final Bundle bundle = new Bundle();
                                    bundle.putBoolean("rs_verifying", true);
                                    bundle.putInt("rs_verify_code", 0);
                                    callback.onSuccess(bundle);
                                } else if (id_confirm.equals("0") || id_confirm.equals("3")) {
                                    final Bundle bundle = new Bundle();
                                    bundle.putInt("rs_verify_code", 0);
                                    bundle.putBoolean("rs_verifying", false);
                                    callback.onSuccess(bundle);
                                } else {
                                    if (jo.has("age")) {
                                        final Bundle bundle = new Bundle();
                                        bundle.putBoolean("rs_verifying", false);
                                        bundle.putInt("rs_verify_code", jo.getInt("age"));
                                        callback.onSuccess(bundle);
                                    } else {
                                        callback.onFail("age is missing.");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFail(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        // A failed request is reported as success with code 0 and verifying false,
                        // the same Bundle that an unverified user gets.
                        Bundle bundle = new Bundle();
                        bundle.putInt("rs_verify_code", 0);
                        bundle.putBoolean("rs_verifying", false);
                        callback.onSuccess(bundle);
                    }
                });
            } catch (Error error) {
                error.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * 查询是否支持实名认证
     */
    public boolean isSupportCertification() {
        // The self flow never reports platform certification support; a missing method or an
        // exception also gives false.
        if (isToSelfFlow()) return false;
        try {
            return mPlatform.mIsSupportCertification();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    public boolean isSupportCertificationPage() {
        printMsg("isSupportCertificationPage do");
        // Same rule as isSupportCertification, applied to the platform's certification page.
        if (isToSelfFlow()) return false;
        try {
            return mPlatform.mIsSupportCertificationPage();
        } catch (NoSuchMethodError methodError) {
            methodError.printStackTrace();
            printMsg("isSupportCertificationPage is NotFound.");
        } catch (Exception exception) {
            exception.printStackTrace();
            printMsg("isSupportCertificationPage is NotFound.");
        }
        return false;
    }

    public boolean isSupportCertificationInfo() {
        printMsg("isSupportCertificationInfo do.");
        // Same rule, applied to the platform's certification info query.
        if (isToSelfFlow()) return false;
        try {
            return mPlatform.mIsSupportCertificationInfo();
        } catch (NoSuchMethodError methodError) {
            methodError.printStackTrace();
            printMsg("isSupportCertificationInfo is NotFound.");
        } catch (Exception exception) {
            exception.printStackTrace();
            printMsg("isSupportCertificationInfo is NotFound.");
        }
        return false;
    }

    public void getVerifyUserInfo(final RSCertificationCallback callback) {
        printMsg("getVerifyUserInfo do.");
        // Only the self flow sends the query; on the channel path, or with a null context, the
        // callback is never called.
        if (mContext == null) return;
        if (isToSelfFlow()) {
            try {
                SmsCodeApi.queryVerifyUserInfo(mContext, new HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        // Success carries an empty Bundle; the response content is not read.
                        callback.onSuccess(new Bundle());
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        callback.onFailed(errorCode, errorMsg);
                    }
                });
            } catch (Error error) {
                error.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


//////////////////////////////////////// S --> 原生SDK接入  S ////////////////////////////////////////

    private SJoySdkCore mSJoySdkCore;

    private synchronized void doInitS(Context context) {
        // Synchronized, so two threads cannot run initialization on one adapter at the same time;
        // calls made one after another still run it again.
        mSJoySdkCore = SJoySdkCore.getInstance();
        //初始化
        String channel = AccountPrefs.getChannel(context);
        // The SDK is initialized with the channel stored in AccountPrefs, and both results go
        // through the wrapped mCallBack.
        mSJoySdkCore.init(context, channel, new RSResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                printMsg("doInitS onSuccess.");
                mCallBack.onInitSuccess();
            }

            @Override
            public void onFail(String msg) {
                printMsg("doInitS onFail. errorMsg --> " + msg);
                mCallBack.onInitFail(msg);
            }
        });

        //Account退出回调
        mSJoySdkCore.setLogoutCallback(new RSResultCallback() {
            // The logout callback is registered right after init, so SDK logouts reach the game
            // through mCallBack, which first disposes anti-addiction and may stop the session.
            @Override
            public void onSuccess(Bundle bundle) {
                printMsg("doLogoutS onSuccess.");
                mCallBack.onLogoutSuccess();
            }

            @Override
            public void onFail(String msg) {
                printMsg("doLogoutS onFail. errorMsg --> " + msg);
                mCallBack.onLogoutFail(msg);
            }
        });
    }

    private void userLoginS(Context context) {
        // Creates the core if doInit has not, so the call below always has a non-null core.
        if (mSJoySdkCore == null) {
            doInitS(context);
        }
        mSJoySdkCore.login(context, new RSActionCallback() {

            @Override
            public void onSuccess(Bundle data) {
                printMsg("userLoginS onSuccess.");
                mCallBack.onLoginSuccess(data);
            }

            @Override
            public void onFailed(String msg) {
                printMsg("userLoginS onFailed. errorMsg --> " + msg);
                mCallBack.onLoginFail(msg);
            }

            @Override
            public void onCancel(String msg) {
                printMsg("userLoginS onCancel. msg --> " + msg);
                // Cancellation is reported as a login failure with the fixed reason login_cancel.
                mCallBack.onLoginFail("login_cancel");
            }
        });
    }

    private void userSwitchS(Context context) {
        if (mSJoySdkCore == null) {
            doInitS(context);
        }
        mSJoySdkCore.switchAccount(context, new RSActionCallback() {
            @Override
            public void onSuccess(Bundle data) {
                printMsg("userSwitchS onSuccess.");
                mCallBack.onUserSwitchSuccess(data);
            }

            @Override
            public void onFailed(String msg) {
                printMsg("userSwitchS onFailed. message --> " + msg);
                mCallBack.onUserSwitchFail(msg);
            }

            @Override
            public void onCancel(String msg) {
                printMsg("userSwitchS onCancel. message --> " + msg);
                // Cancellation is reported as a switch failure with the fixed reason
                // switch_cancel.
                mCallBack.onUserSwitchFail("switch_cancel");
            }
        });
    }

    private void userPayS(Context context, HashMap<String, String> infos) {
        if (mSJoySdkCore == null) {
            doInitS(context);
        }
        // PayInfo is filled from snake_case keys (order_no, role_id, server_id and so on), not the
        // camelCase role keys used elsewhere; a missing key gives a null field.
        PayInfo payInfo = new PayInfo();
        payInfo.setMoney(infos.get("money"));
        payInfo.setOrderNo(infos.get("order_no"));
        payInfo.setOrderName(infos.get("order_name"));
        payInfo.setOrderExt(infos.get("order_ext"));
        payInfo.setRoleId(infos.get("role_id"));
        payInfo.setRoleName(infos.get("role_name"));
        payInfo.setRoleLevel(infos.get("role_level"));
        payInfo.setServerId(infos.get("server_id"));
        payInfo.setServerName(infos.get("server_name"));
        mSJoySdkCore.pay(context, payInfo, new RSActionCallback() {
            @Override
            public void onSuccess(Bundle data) {
                printMsg("userPayS onSuccess.");
                mCallBack.onPaySuccess(data);
            }

            @Override
            public void onFailed(String msg) {
                printMsg("userPayS onFailed. message --> " + msg);
                mCallBack.onPayFail(msg);
            }

            @Override
            public void onCancel(String msg) {
                printMsg("userPayS onCancel. message --> " + msg);
                // Cancellation is reported as the fixed reason pay_cancel.
                mCallBack.onPayFail("pay_cancel");
            }
        });
    }

    private void exitGameS(final Context context) {
        if (mSJoySdkCore == null) {
            doInitS(context);
        }
        mSJoySdkCore.exit(context, new RSActionCallback() {
            @Override
            public void onSuccess(Bundle data) {
                printMsg("exitGameS onSuccess.");
                mCallBack.onExitGameSuccess();
            }

            @Override
            public void onFailed(String msg) {
                printMsg("exitGameS onFailed. message --> " + msg);
                // Both failure and cancel reach onExitGameFail, which carries no message.
                mCallBack.onExitGameFail();
            }

            @Override
            public void onCancel(String msg) {
                printMsg("exitGameS onCancel. message --> " + msg);
                mCallBack.onExitGameFail();
            }
        });
    }

//////////////////////////////////////// S --> 原生SDK接入  E ////////////////////////////////////////


    private void printMsg(String msg) {
        Logger2.log(MY_LOG, msg);
    }

    /**
     * 是否走自己的流程
     *
     * @return
     */
    private boolean isToSelfFlow() {
        // Self flow when PlatformHelper.isRaStarPlatform is true for the context, or when
        // AccountPrefs marks the self SDK flow; it is worked out again from mContext on every
        // call.
        return PlatformHelper.isRaStarPlatform(mContext) || AccountPrefs.isSelfSdkFlow(mContext);
    }

    /**
     * The IdVerifyDialog currently in use; showVerifyDialog replaces it.
     */
    private IdVerifyDialog mVerifyIdPlatformDialog;
    /**
     * Static, so all instances share it. It is set true on login success and on channel-path
     * resume, and set false on channel-path stop; verification prompts are skipped while it is
     * false.
     */
    private static boolean isGameActive;
    /**
     * Static lock held while a verification dialog or page is open; each outcome callback releases
     * it.
     */
    private static boolean verifyLock;

    private void showAndroidExit() {
        // The dialog can't be cancelled, so the player must choose a button. Yes goes through the
        // wrapped exit success, which disposes anti-addiction and may stop the session.
        new AlertDialog.Builder(mContext).setMessage("您确定要退出游戏吗？").setCancelable(false)
                .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallBack != null) mCallBack.onExitGameSuccess();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallBack != null) mCallBack.onExitGameFail();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 注册回调
     *
     * @param callback 回调
     */
    private void initPlatformCallBack(final SJoyMsdkCallback callback) {
        // Wraps the game's callback so that some SDK events do extra work before reaching the
        // game; pay, init and every failure pass straight through.
        mCallBack = new SJoyMsdkCallback() {
            @Override
            public void onUserSwitchSuccess(Bundle bundle) {
                //防沉迷释放
                OnLineManager.getInstance().disposeService(mContext);
                // On the self flow only token and uid are forwarded and all other keys are
                // dropped; on the channel path the whole bundle is passed on.
                if (isToSelfFlow()) {
                    Bundle userBundle = new Bundle();
                    userBundle.putString("token", bundle.getString("token"));
                    userBundle.putString("uid", bundle.getString("uid"));
                    callback.onUserSwitchSuccess(userBundle);
                } else {
                    callback.onUserSwitchSuccess(bundle);
                }
            }

            @Override
            public void onUserSwitchFail(String msg) {
                callback.onUserSwitchFail(msg);
            }

            @Override
            public void onPaySuccess(Bundle bundle) {
                callback.onPaySuccess(bundle);
            }

            @Override
            public void onPayFail(String msg) {
                callback.onPayFail(msg);
            }

            @Override
            public void onLogoutSuccess() {
                //防沉迷释放
                OnLineManager.getInstance().disposeService(mContext);
                // The session is stopped only when PlatformHelper.isRaStarPlatform is true for the
                // context.
                if (PlatformHelper.isRaStarPlatform(mContext)) {
                    RaStarSessionStop.getInstance().stop(mContext);
                }
                callback.onLogoutSuccess();
            }

            @Override
            public void onLogoutFail(String msg) {
                callback.onLogoutFail(msg);
            }

            @Override
            public void onLoginSuccess(Bundle bundle) {
                // Login marks the game active so verification prompts can open, and drops any
                // earlier anti-addiction connection; role entry opens a new one.
                isGameActive = true;
                //防沉迷释放
                OnLineManager.getInstance().disposeService(mContext);
                if (isToSelfFlow()) {
                    Bundle userBundle = new Bundle();
                    userBundle.putString("token", bundle.getString("token"));
                    userBundle.putString("uid", bundle.getString("uid"));
                    callback.onLoginSuccess(userBundle);
                } else {
                    callback.onLoginSuccess(bundle);
                }

            }

            @Override
            public void onLoginFail(String msg) {
                callback.onLoginFail(msg);
            }

            @Override
            public void onInitSuccess() {
                callback.onInitSuccess();
            }

            @Override
            public void onInitFail(String errorMsg) {
                callback.onInitFail(errorMsg);
            }

            @Override
            public void onExitGameSuccess() {
                //防沉迷释放
                OnLineManager.getInstance().disposeService(mContext);
                if (PlatformHelper.isRaStarPlatform(mContext)) {
                    RaStarSessionStop.getInstance().stop(mContext);
                }
                callback.onExitGameSuccess();
            }

            @Override
            public void onExitGameFail() {
                callback.onExitGameFail();
            }
        };
    }

    /**
     * Handles OnLineManager real-name results by code; it is registered again on every role entry
     * and every onlineGameRole call.
     */
    private OnLineManager.RealNameListener mVerifyCallback = new OnLineManager.RealNameListener() {


        @Override
        public void onRealNameResult(RealNameResult verifyResult) {
            // 2002 only clears the flag. 2000 shows the SDK dialog. 2001 uses the platform page if
            // supported, otherwise it logs out. Other codes are ignored.
            switch (verifyResult.getCode()) {
                case 2002:
                    isRastarCertificationDialog = false;
                    break;
                case 2000:
                    isRastarCertificationDialog = true;
                    // return and break end the same way here, since nothing follows the switch.
                    if (verifyLock || !isGameActive) return;
                    verifyLock = true;
                    showVerifyDialog((Activity) mContext, true, new IdVerifyDialog.VerifyCallback() {
                        @Override
                        public void onCancelled() {
                            verifyLock = false;
                            getPlatformCertificationInfo(new RSResultCallback() {
                                @Override
                                public void onSuccess(Bundle info) {
                                    int verifyCode = info.getInt("rs_verify_code");
                                }

                                @Override
                                public void onFail(String message) {
                                }
                            });
                        }

                        @Override
                        public void onConfirmed() {
                            verifyLock = false;
                            mPlatform.mLogout();
                        }
                    });
                    break;
                case 2001:
                    isRastarCertificationDialog = false;
                    // Support is read through isSupportCertificationPage on the platform. Without
                    // it, the user is logged out at once with no prompt.
                    if (mPlatform.isSupportCertificationPage()) {
                        if (verifyLock || !isGameActive) return;
                        verifyLock = true;
                        showPlatformCertificationPage(new RSResultCallback() {
                            @Override
                            public void onSuccess(Bundle bundle) {
                                verifyLock = false;
                                getPlatformCertificationInfo(new RSResultCallback() {
                                    @Override
                                    public void onSuccess(Bundle info) {
                                        int verifyCode = info.getInt("rs_verify_code");
                                    }

                                    @Override
                                    public void onFail(String message) {
                                    }
                                });
                            }

                            @Override
                            public void onFail(String message) {
                                // On this path, a failed or closed platform page logs the user
                                // out.
                                verifyLock = false;
                                mPlatform.mLogout();
                            }
                        });
                    } else {
                        mPlatform.mLogout();
                    }
                    break;
            }

        }
    };

    private void showVerifyDialog(final Activity activity, final boolean isPlatform, final IdVerifyDialog.VerifyCallback verifyCallback) {
        // Any dialog still on screen is dismissed first, so only one verification dialog is
        // visible.
        if (mVerifyIdPlatformDialog != null && mVerifyIdPlatformDialog.isShowing()) mVerifyIdPlatformDialog.dismiss();
        mVerifyIdPlatformDialog = null;
        mVerifyIdPlatformDialog = new IdVerifyDialog(activity, isPlatform, verifyCallback)
                .showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true);
        mVerifyIdPlatformDialog.show();
    }


    public void showPlatformCertificationPage(RSResultCallback callback) {
        try {
            // Only NoSuchMethodError is caught; other exceptions from the platform reach the
            // caller, and a missing method leaves the callback uncalled.
            mPlatform.mShowPlatformCertificationPage(callback);
        } catch (NoSuchMethodError methodError) {
            methodError.printStackTrace();

        }
    }

    public void getPlatformCertificationInfo(RSResultCallback callback) {
        try {
            // Same catch rule as the page call above.
            mPlatform.mGetPlatformCertificationInfo(callback);
        } catch (NoSuchMethodError methodError) {
            methodError.printStackTrace();

        }
    }

    public void submitRoleTask(HashMap<String, String> infos) {
        // Only tracks the task; nothing is sent to the platform.
        printMsg("submitRoleTask do. infos --> " + DeviceUtils2.mapToString(infos));
        // 提交任务
        TrackReporter.trackRoleTaskAction(infos);
    }

    public void onlineGameRole(Activity activity) {
        // mCurrentRoleInfo is passed as it is and is null before any role call has stored a map.
        printMsg("onlineGameRole do. infos --> " + DeviceUtils2.mapToString(mCurrentRoleInfo));
        // 提交防沉迷信息
        OnLineManager.getOrCreate(SJoySdkCore.getInstance().getSdkEvents()).connect(activity, mCurrentRoleInfo);
        // The listener is registered again, so real-name results keep reaching mVerifyCallback
        // after reconnecting.
        OnLineManager.getInstance().setRealNameListener(mVerifyCallback);
    }

}
