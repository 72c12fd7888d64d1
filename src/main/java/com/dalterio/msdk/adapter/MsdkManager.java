package com.dalterio.msdk.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.dalterio.framework.callback.RSCertificationCallback;
import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.callback.RSServiceIssueCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.RequestLogSwitch;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.PackageUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.SjoysApplication;
import com.dalterio.module.common.DebugDialog;
import com.dalterio.module.common.NoticeDialog;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.module.online.chat.ChatDataReporter;
import com.dalterio.module.online.role.RoleUpdateReporter;
import com.dalterio.module.online.role.RoleUpgradeReporter;
import com.dalterio.module.googletranslate.GoogleTranslateListener;
import com.dalterio.module.googletranslate.GoogleTranslateManager;
import com.dalterio.module.sensor.SensorHelper;
import com.dalterio.module.share.RastarShareCore;
import com.dalterio.module.trackcore.RastarTrackResult;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.init.SdkInitializer;
import com.dalterio.msdk.notice.NoticeApi;
import com.dalterio.msdk.interfaces.MsdkInterface;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.msdk.model.MUmengConfig;
import com.dalterio.msdk.model.MacBean;
import com.dalterio.msdk.model.MacConfig;
import com.dalterio.msdk.model.bean.AppBean;
import com.dalterio.msdk.platform.PlatformHelper;
import com.dalterio.msdk.platform.api.GameLifeCycleLike;
import com.dalterio.msdk.platform.api.PlatformCore;
import com.dalterio.msdk.platform.ysdk.ScreenCaptureDrawable;
import com.dalterio.open.common.SDCardUtils;
import com.dalterio.open.main.OpenHttpUtils;
import com.dalterio.plugin.permission.PermissionsManager;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSDK 管理器
 *
 */
public class MsdkManager implements SensorEventListener, MsdkInterface {

    /**
     * Tag passed to Logger2.log by logDebug, so every debug line from this class carries the
     * simple class name.
     */
    private static final String LOG_TAG = MsdkManager.class.getSimpleName();

    /** 打印log日志的TAG */
    private static final String RASTAR_TAG = "RaStar";

    /** GYROSCOPE SENSOR每隔6秒获取一次陀螺仪数据 */
    private static final long TICK_INTERVAL_MS = 6000;
    /** countDownTimer 总时长 */
    private static final long GYRO_DURATION_MS = 5 * 60 * 1000;
    /** false 不开启Log打印；true 开启Log打印 */
    private static boolean DEBUG = false;

    /**
     * The context handed to doInit; several paths cast it to Activity (permission manager, HTTP
     * init, finish on exit), so it must be an Activity.
     */
    private Context context;
    /**
     * Static copy of the context from the most recent doInit call on any instance.
     */
    public static Context sContext;

    /**
     * Loaded in doInit; its isDebug flag decides whether role, pay, task and chat calls first show
     * a confirmation dialog listing the submitted values.
     */
    private AppBean appConfig;
    /**
     * Loaded in doInit before initLoggerSwitch, which reads its logger switch; initPlatform later
     * passes it to the platform with setPlatformConfig.
     */
    private MacBean macConfig;
    /**
     * Assigned only in initPlatform, so it stays null until the initializer reaches onReady;
     * isSdkReady and every lifecycle forward check it.
     */
    private PlatformCore platform;

    /**
     * Holds the wrapper built by setCallback, never the game's callback directly, so every result
     * is tracked and updates the static state flags before the game sees it.
     */
    private SJoyMsdkCallback callback;

    /**
     * Static, so it is shared across instances; the wrapper's onInitSuccess sets it true,
     * onInitFail and doInit set it false.
     */
    private static boolean initialized = false;
    /**
     * Set when userLogin arrives before the SDK is ready; the wrapper's onInitSuccess runs the
     * login and clears it.
     */
    private static boolean pendingLogin = false;
    /**
     * Same as pendingLogin but for userSwitch; if both are set when init succeeds only the login
     * is replayed and both are cleared.
     */
    private static boolean pendingSwitch = false;

    /**
     * Assigned only in onResume, and only to true.
     */
    public static boolean resumed;

    /**陀螺仪感应器 */
    private SensorHelper gyroSensor;
    /**
     * Latest per-axis reading as "x|y|z" text built in onSensorChanged; the gyroscope timer
     * reports whatever value it holds at each tick, so the zero string is sent until the first
     * event arrives.
     */
    private String gyroData = "0.000000|0.000000|0.000000";

    /**
     * 是否第一次获取gyroData的数据
     */
    private static boolean gyroFirstRead = false;
    /**
     * Baseline taken from the first gyroscope event after registration; later events are passed to
     * DeviceUtils2.calibrate against these values.
     */
    private float Base_x = 0;
    private float Base_y = 0;
    private float Base_z = 0;

    /**CountDownTimer 陀螺仪计时器 */
    private CountDownTimer gyroDownTimer;

    /**是否已经注册了陀螺仪感应器 */
    private static boolean gyroRegist = false;

    /**
     * 记录是否是登录状态
     */
    private static boolean isLogin = false;

    /**
     * 记录是否登出了
     */
    private static boolean isLogout = false;

    /**
     * Optional game-side lifecycle hook, set only by the second constructor with a non-null
     * argument; each lifecycle method checks it for null before forwarding.
     */
    private GameLifeCycleLike lifeCycleListener;

    /**
     * Bound to the main looper, so platform calls, dialogs and pending-login replays run on the UI
     * thread whichever thread the public method or HTTP callback used.
     */
    private Handler dHandler = new Handler(Looper.getMainLooper());

    /**
     * Created in startSdkInit and run at the end of startTracking; reinitSdk turns it off with
     * setEnabled(false).
     */
    private SdkInitializer initializer;

    /**
     * Read from an ini file on the SD card by initLoggerSwitch; the value 1 turns on logging and
     * verbose tracking, anything else (including a missing or unparsable value, which leaves 0)
     * does not.
     */
    private int loggerSwitch = 0;

    //权限管理
    private PermissionsManager permissionsManager;

    /**
     * 基础接口的最短调用间隔(毫秒)
     **/
    private int apiCallIntervalMs = 300;
    /**
     * SDK初始化
     */
    private long lastSdkInitTime = 0;
    /**
     * 登录
     */
    private long lastLoginTime = 0;
    /**
     * 切换账号
     */
    private long lastSwitchUserTime = 0;
    /**
     * 充值
     */
    private long lastPayTime = 0;
    /**
     * 退出游戏
     */
    private long lastExitGameTime = 0;

    /**
     * Leaves lifeCycleListener null, so lifecycle events reach only the platform.
     */
    public MsdkManager() {
    }

    /**
     * Accepts a game lifecycle hook that receives onCreate during doInit and each later lifecycle
     * event.
     */
    public MsdkManager(GameLifeCycleLike lifeCycleListener) {
        if (lifeCycleListener != null) {
            this.lifeCycleListener = lifeCycleListener;
        }
    }

    @Override
    public void doInit(final Context context, String channel, SJoyMsdkCallback callback) {

        // Stored first because every later step, including the permission manager and config
        // loading, reads this.context.
        this.context = context;
        sContext = this.context;

        // The permission manager exists only when runtime permissions apply; its grant listener is
        // what starts tracking when startSdkInit has asked for permissions and returned early.
        if (DeviceUtils2.isRuntimePermissionNeeded(context)) {
            permissionsManager = new PermissionsManager((Activity) context);
            permissionsManager.setPermissionListener(new PermissionsManager.PermissionListener() {
                @Override
                public void grantSuccess() {
                    startTracking();
                }
            });
        }

        // Both configs must be loaded before initLoggerSwitch, which reads macConfig's logger
        // switch.
        this.appConfig = MAppConfig.initConfig(context);
        this.macConfig = MacConfig.initConfig(context);

        MUmengConfig.initPlatformUmengConfig(context);

        initLoggerSwitch();
        // The HTTP helper is initialised with the Application taken from the Activity, so this
        // line also requires an Activity context.
        OpenHttpUtils.getInstance().init(((Activity) context).getApplication());

        // Clears the stored token, uid, session, order and role data so each doInit starts from a
        // logged-out state.
        resetSessionState();

        // Static flags reset here, so a second doInit also clears state left by a previous
        // instance.
        initialized = false;
        isLogin = false;
        isLogout = false;

        // Saved to preferences because initPlatform and startTracking read the channel back from
        // there.
        AccountPrefs.setChannel(this.context, channel);
        // The wrapper is installed before the rate check so a rejected call is reported through it
        // and tracked as error_init; the first call on an instance always passes because
        // lastSdkInitTime starts at 0, while a second call 100 ms later fails since 100 < 300.
        setCallback(callback);
        //API调用频率限制
        if (System.currentTimeMillis() - lastSdkInitTime < apiCallIntervalMs) {
            if (this.callback != null) {
                this.callback.onInitFail("init fail. api call fast.");
            } else {
                callback.onInitFail("init fail. api call fast.");
            }
            return;
        }
        // Recorded only when the call passes, so rejected calls do not push the 300 ms window
        // forward.
        lastSdkInitTime = System.currentTimeMillis();

        // The game's onCreate hook runs only for an accepted init call.
        if (lifeCycleListener != null) {
            lifeCycleListener.onCreate(context);
        }

        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.init((Activity) this.context);
            SjoysApplication.testCore.notifyChange("doInit");
        }

        // With agreement already stored both branches go straight to startSdkInit; without it the
        // PlatformHelper check picks the notice flow, and only checkNotice's dialogs allow
        // cancelling.
        if (!PlatformHelper.isRaStarPlatform(this.context)) {
            if (AccountPrefs.isPrivacyAgreed(this.context)) {
                startSdkInit();
            } else {
                checkNotice();
            }
        } else {
            if (AccountPrefs.isPrivacyAgreed(this.context)) {
                startSdkInit();
            } else {
                checkRaStarNotice();
            }
        }
    }

    private void startSdkInit() {

        // Umeng and share setup runs only when the PlatformHelper check passes, matching the
        // release in onDestroy and the share result forwarding in onActivityResult.
        if (PlatformHelper.isRaStarPlatform(this.context)) {
            initUmeng();
        }

        /**
         * #1.陀螺仪感应器注册
         */
        if (AccountPrefs.isGyroEnabled(this.context)) {
            // Makes the next gyroscope event become the baseline in onSensorChanged.
            gyroFirstRead = true;
            logDebug("init sensor regist.");
            gyroSensor = new SensorHelper();
            gyroSensor.init(this.context);
            gyroSensor.register(this);
            // Marks the registration so the timer finish, exit paths and onDestroy unregister at
            // most once.
            gyroRegist = true;
        }

        // Gets the wrapped callback; onReady calls initPlatform, which creates the platform and
        // starts its init with the same wrapper, so init success reaches the game through
        // setCallback.
        initializer = new SdkInitializer(this.context, appConfig, macConfig, callback,
                new SdkInitializer.Callback() {
                    @Override
                    public void onReady() {
                        initPlatform();
                    }
                });
        // Turns the initializer on; reinitSdk is the only shown code that turns it off.
        initializer.setEnabled(true);

        // When permissions are missing either they are requested, and tracking waits for the grant
        // listener set in doInit, or tracking starts at once; the return prevents a second
        // startTracking call below.
        if (DeviceUtils2.isRuntimePermissionNeeded(context)) {
            if (!PermissionsManager.hasPermissions(context)) {
                // Permissions are requested on the PlatformHelper platform, or when the stored
                // user id appears among the package names returned by PackageUtils; otherwise the
                // request is skipped.
                if (PlatformHelper.isRaStarPlatform(this.context) || PackageUtils.getPackageNames(context).contains(AccountPrefs.getUserId(this.context))) {
                    PermissionsManager.requestPermission(context);
                } else {
                    startTracking();
                }
                return;
            }
        }

        // Reached when no runtime permission check applies or the permissions are already held.
        startTracking();
    }

    /**
     * Fetches the notice and shows it only when data.state is 1. Any other state starts init
     * directly. On a network failure or a body that is not JSON the fetch is retried once after
     * 2000 ms, and if the retry also fails, a default notice without server content is shown.
     */
    private void checkRaStarNotice() {
        NoticeApi.fetchRaStarNotice(context, new RSHttpCallback() {
            @Override
            public void onSuccess(final String response) {
                // The dialog and startSdkInit must run on the main thread, so the response is
                // handled through dHandler.
                dHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = JsonUtils.getJSONObject(jsonObject, "data");
                            int state = JsonUtils.getInt(dataObj, "state");
                            // Only state 1 shows the server notice; a response with state 0 or 2
                            // starts init without any dialog.
                            if (state == 1) {
                                new NoticeDialog(context, response).setOnConfirmListener(new NoticeDialog.Listener() {
                                    @Override
                                    public void onConfirm() {
                                        // Agreement is saved before init so the next doInit skips
                                        // the notice altogether.
                                        AccountPrefs.setPrivacyAgreed(context, true);
                                        startSdkInit();
                                    }
                                }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                            } else {
                                startSdkInit();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // -1 marks a local parse failure; the retry path ignores both code and
                            // message.
                            onFail(-1, e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onFail(int code, String error) {
                dHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh callback is used here, so a failure of this second fetch shows
                        // the fallback notice and never schedules a third request.
                        NoticeApi.fetchRaStarNotice(context, new RSHttpCallback() {
                            @Override
                            public void onSuccess(final String response) {
                                dHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int state = JsonUtils.getInt(JsonUtils.getJSONObject(jsonObject, "data"), "state");
                                            if (state == 1) {
                                                new NoticeDialog(context, response).setOnConfirmListener(new NoticeDialog.Listener() {
                                                    @Override
                                                    public void onConfirm() {
                                                        AccountPrefs.setPrivacyAgreed(context, true);
                                                        startSdkInit();
                                                    }
                                                }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                                            } else {
                                                startSdkInit();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // This onFail resolves to the inner callback's method,
                                            // so a retry body that is not JSON goes straight to
                                            // the fallback notice.
                                            onFail(-1, e.getMessage());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail(int code, String error) {
                                dHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Built without a response, so the dialog shows its
                                        // default content; confirming still stores agreement and
                                        // starts init.
                                        new NoticeDialog(context).setOnConfirmListener(new NoticeDialog.Listener() {
                                            @Override
                                            public void onConfirm() {
                                                AccountPrefs.setPrivacyAgreed(context, true);
                                                startSdkInit();
                                            }
                                        }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                                    }
                                });
                            }
                        });
                    }
                }, 2000);
            }
        });

    }

    /**
     * Fetches the notice for builds where the PlatformHelper check fails; it follows the same
     * success, single retry after 2000 ms and fallback pattern as checkRaStarNotice, but every
     * dialog here can be cancelled.
     */
    private void checkNotice() {
        NoticeApi.fetchNotice(context, new RSHttpCallback() {
            @Override
            public void onSuccess(final String response) {
                // Response handling is moved to the main thread because it may create a dialog.
                dHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = JsonUtils.getJSONObject(jsonObject, "data");
                            int state = JsonUtils.getInt(dataObj, "state");
                            // State 1 shows the server notice; any other state starts init
                            // directly.
                            if (state == 1) {
                                // Only confirming stores agreement and starts init; a cancelled
                                // dialog leaves both undone in this code, so init waits for a
                                // later doInit.
                                new NoticeDialog(context, response).setCancelEnabled(true).setOnConfirmListener(new NoticeDialog.Listener() {
                                    @Override
                                    public void onConfirm() {
                                        AccountPrefs.setPrivacyAgreed(context, true);
                                        startSdkInit();
                                    }
                                }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true).show();

                            } else {
                                startSdkInit();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not JSON is treated like a network failure and enters
                            // the delayed retry.
                            onFail(-1, e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onFail(int code, String error) {
                // Waits 2000 ms before the single retry.
                dHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses a separate callback so the retry cannot itself schedule another
                        // retry.
                        NoticeApi.fetchNotice(context, new RSHttpCallback() {
                            @Override
                            public void onSuccess(final String response) {
                                dHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int state = JsonUtils.getInt(JsonUtils.getJSONObject(jsonObject, "data"), "state");
                                            if (state == 1) {
                                                new NoticeDialog(context, response).setCancelEnabled(true).setOnConfirmListener(new NoticeDialog.Listener() {
                                                    @Override
                                                    public void onConfirm() {
                                                        AccountPrefs.setPrivacyAgreed(context, true);
                                                        startSdkInit();
                                                    }
                                                }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true).show();

                                            } else {
                                                startSdkInit();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Resolves to the retry callback's onFail, so a bad
                                            // retry body shows the fallback notice.
                                            onFail(-1, e.getMessage());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail(int code, String error) {
                                dHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fallback notice without server content, still
                                        // cancellable; confirming stores agreement and starts
                                        // init.
                                        new NoticeDialog(context).setCancelEnabled(true).setOnConfirmListener(new NoticeDialog.Listener() {
                                            @Override
                                            public void onConfirm() {
                                                AccountPrefs.setPrivacyAgreed(context, true);
                                                startSdkInit();
                                            }
                                        }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true).show();

                                    }
                                });
                            }
                        });
                    }
                }, 2000);
            }
        });

    }

    /**
     * 开始数据追踪
     */
    public void startTracking() {

        // Tracking setup waits for the OAID lookup result and then continues on the main thread;
        // the rest of init, including initializer.run, happens only after that result arrives.
        TrackReporter.initOaid(context, new RastarTrackResult() {
            @Override
            public void onResult() {
                dHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Verbose tracking is on when DEBUG is set, when macConfig exists with
                        // logger switch 1, or when the ini file set 1; since && binds tighter than
                        // ||, the macConfig null check guards only its own term.
                        if (DEBUG || macConfig != null && macConfig.getLoggerSwitch() == 1 || loggerSwitch == 1) {
                            TrackReporter.initActive(context, AccountPrefs.getAppId(context), AccountPrefs.getUserId(context),
                                    AccountPrefs.getServerId(context), AccountPrefs.getChannel(context), true);
                        } else {
                            TrackReporter.initActive(context, AccountPrefs.getAppId(context), AccountPrefs.getUserId(context),
                                    AccountPrefs.getServerId(context), AccountPrefs.getChannel(context), false);
                        }
                        // Records an "init" run entry before the timer starts and before the
                        // initializer runs.
                        TrackReporter.trackSdkRunLog(context, "init");

                        // The gyroscope timer is created only when the same preference that
                        // controlled sensor registration is on.
                        if (AccountPrefs.isGyroEnabled(context)) {
                            AccountPrefs.setSensorReset(context, false);
                            // Runs for 300000 ms with a 6000 ms interval, so about 50 ticks report
                            // gyroData before onFinish stops the sensor.
                            gyroDownTimer = new CountDownTimer(GYRO_DURATION_MS, TICK_INTERVAL_MS) {
                                private long lastCountdown = 0;

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    logDebug("gyroDownTimer onTick --> " + millisUntilFinished);
                                    // Reports only when at least 6000 ms passed since the previous
                                    // tick: the first tick near 300000 gives |0 - 300000| ≥ 6000
                                    // and reports, a tick at 294000 gives 6000 and reports, but an
                                    // early tick at 294010 gives 5990 and is skipped.
                                    if (Math.abs(lastCountdown - millisUntilFinished) >= TICK_INTERVAL_MS) {
                                        TrackReporter.trackSdkGyroscopeCollect(gyroData);
                                    }

                                    // Updated on every tick, reported or not, so the next gap is
                                    // measured from this tick.
                                    lastCountdown = millisUntilFinished;

                                }

                                @Override
                                public void onFinish() {
                                    // After the full 300000 ms the sensor is released so no more
                                    // gyroscope events are collected.
                                    if (gyroSensor != null && gyroRegist) {
                                        gyroSensor.unregister(MsdkManager.this);
                                        gyroRegist = false;
                                    }
                                    gyroDownTimer.cancel();
                                    Logger2.debug("gyroDownTimer onFinish.");
                                }
                            };
                            if (gyroDownTimer != null) {
                                gyroDownTimer.start();
                            }
                        }

                        // Runs last, after tracking and the timer are set up; the initializer's
                        // onReady callback given in startSdkInit is the route to initPlatform.
                        initializer.run();

                    }
                });
            }
        });
    }

    @Override
    public void userLogin(final Context context) {
        logDebug("userLogin do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("userLogin");
        }
        // After a logout has been reported, a login request is handled as a user switch with its
        // own rate limit and pending flag.
        if (isLogout) {
            userSwitch(context);
        } else {
            TrackReporter.trackSdkRunLog(context, "login");
            //API调用频率限制
            if (System.currentTimeMillis() - lastLoginTime < apiCallIntervalMs) {
                // The failure passes through the wrapper, which tracks it as a login error.
                if (callback != null) {
                    callback.onLoginFail("login fail. api call fast.");
                }
                return;
            }
            // Only accepted calls update the timestamp, so two calls 100 ms apart fail the second,
            // while a rejected call does not delay the next one.
            lastLoginTime = System.currentTimeMillis();

            // Before init completes the request is remembered and replayed by the wrapper's
            // onInitSuccess instead of failing.
            if (!isSdkReady()) {
                pendingLogin = true;
                reinitSdk();
                return;
            }
            doLogin(context);

        }
    }

    /**
     * Called only after isSdkReady passed or from onInitSuccess after initPlatform ran, so
     * platform is non-null when the posted runnable runs.
     */
    private void doLogin(final Context context) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.userLogin(context);
            }
        });
    }

    /**
     * Works like userLogin, with its own timestamp and pending flag, and it also records a "login"
     * run entry.
     */
    @Override
    public void userSwitch(final Context context) {
        logDebug("userSwitch do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("userSwitch");
        }
        TrackReporter.trackSdkRunLog(context, "login");
        //API调用频率限制
        if (System.currentTimeMillis() - lastSwitchUserTime < apiCallIntervalMs) {
            // Goes through the wrapper, so the rejection is tracked as a switch error.
            if (callback != null) {
                callback.onUserSwitchFail("user switch fail. api call fast.");
            }
            return;
        }
        lastSwitchUserTime = System.currentTimeMillis();

        // The switch is deferred until init succeeds; if a login is also pending at that moment
        // only the login is replayed.
        if (!isSdkReady()) {
            pendingSwitch = true;
            reinitSdk();
            return;
        }

        doUserSwitch(context);
    }

    private void doUserSwitch(final Context context) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the main thread just before the platform call, in addition to the
                // clearing done in onInitSuccess.
                pendingSwitch = false;
                platform.userSwitch(context);
            }
        });
    }

    /**
     * Payment is refused outright when the SDK is not ready or no one is logged in; these refusals
     * happen before the rate check and do not touch lastPayTime.
     */
    @Override
    public void userPay(final Context context, final HashMap<String, String> infos) {
        logDebug("userPay do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("userPay");
            SjoysApplication.testCore.notifyRoleChange("userPay", infos);
        }
        TrackReporter.trackSdkRunLog(context, "pay");
        if (!isSdkReady() || !isLogin) {
            if (callback != null) {
                callback.onPayFail("支付失败，用户未登录！");
            }
            return;
        }

        //API调用频率限制
        if (System.currentTimeMillis() - lastPayTime < apiCallIntervalMs) {
            // Only accepted calls set lastPayTime, so a second pay within 300 ms of an accepted
            // one fails with this message.
            callback.onPayFail("pay fail. api call fast.");
            return;
        }
        lastPayTime = System.currentTimeMillis();
        // doPay runs on the main thread because it may show the debug confirmation dialog.
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                doPay(context, infos);
            }
        });
    }

    /**
     * When not ready or not logged in the call is dropped silently, with no callback; in debug
     * builds it runs only after the dialog is confirmed, and cancelling drops it.
     */
    @Override
    public void roleCreate(final HashMap<String, String> infos) {
        logDebug("roleCreate do. infos --> " + DeviceUtils2.mapToString(infos));
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("roleCreate");
            SjoysApplication.testCore.notifyRoleChange("roleCreate", infos);
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        if (appConfig.isDebug()) {
            showDebugDialog("roleCreate", infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doRoleCreate(infos);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            doRoleCreate(infos);
        }
    }

    /**
     * Posted so the platform is always called on the main thread.
     */
    private void doRoleCreate(final HashMap<String, String> infos) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.roleCreate(infos);
            }
        });
    }

    /**
     * Same gating as roleCreate: silent drop when not ready or logged out, debug confirmation when
     * appConfig is in debug mode.
     */
    @Override
    public void roleEnterGame(final HashMap<String, String> infos) {
        logDebug("roleEnterGame do. infos --> " + DeviceUtils2.mapToString(infos));
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("roleEnterGame");
            SjoysApplication.testCore.notifyRoleChange("roleEnterGame", infos);
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        if (appConfig.isDebug()) {
            showDebugDialog("roleEnterGame", infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doRoleEnterGame(infos);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            doRoleEnterGame(infos);
        }
    }

    /**
     * Forwards the role data to the platform on the main thread.
     */
    private void doRoleEnterGame(final HashMap<String, String> infos) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.roleEnterGame(infos);
            }
        });
    }

    /**
     * Same gating as the other role calls; the map is forwarded to the platform and, when it has
     * the needed keys, to the upgrade reporter.
     */
    @Override
    public void roleUpgrade(final HashMap<String, String> infos) {
        logDebug("roleUpgrade do. infos --> " + DeviceUtils2.mapToString(infos));
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("roleUpgrade");
            SjoysApplication.testCore.notifyRoleChange("roleUpgrade", infos);
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        if (appConfig.isDebug()) {
            showDebugDialog("roleUpgrade", infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doRoleUpgrade(infos);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            doRoleUpgrade(infos);
        }
    }

    /**
     * The platform is called first; the upgrade report is sent only when both "roleLevel" and
     * "timeLevelUp" are non-empty, and any exception from it is caught so the runnable still
     * completes.
     */
    private void doRoleUpgrade(final HashMap<String, String> infos) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.roleUpgrade(infos);
                try {
                    String roleLevel = infos.get("roleLevel");
                    String timeLevelUp = infos.get("timeLevelUp");
                    if (!TextUtils.isEmpty(roleLevel) && !TextUtils.isEmpty(timeLevelUp)) {
                        RoleUpgradeReporter.getInstance(context).report(infos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same gating as the other role calls, then the map goes to the platform and possibly the
     * update reporter.
     */
    @Override
    public void roleUpdate(final HashMap<String, String> infos) {
        logDebug("roleUpdate do. infos --> " + DeviceUtils2.mapToString(infos));
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("roleUpdate");
            SjoysApplication.testCore.notifyRoleChange("roleUpdate", infos);
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        if (appConfig.isDebug()) {
            showDebugDialog("roleUpdate", infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doRoleUpdate(infos);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            doRoleUpdate(infos);
        }

    }

    /**
     * After the platform call, the update report is sent only when "roleName" is non-empty;
     * reporter exceptions are caught.
     */
    private void doRoleUpdate(final HashMap<String, String> infos) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.roleUpdate(infos);
                try {

                    String roleName = infos.get("roleName");
                    if (!TextUtils.isEmpty(roleName)) {
                        RoleUpdateReporter.getInstance(context).report(infos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * type is shown in the debug dialog title and passed unchanged to the platform with the map.
     */
    @Override
    public void submitExtendsInfo(final String type, final HashMap<String, String> infos) {
        logDebug("submitExtendsInfo do. type --> " + type + " infos --> " + infos);
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("submitExtendsInfo");
            SjoysApplication.testCore.notifyRoleChange("submitExtendsInfo", infos);
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        if (appConfig.isDebug()) {
            showDebugDialog("submitExtendsInfo : " + type, infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doSubmitExtendsInfo(type, infos);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            doSubmitExtendsInfo(type, infos);
        }

    }

    /**
     * Forwards on the main thread.
     */
    private void doSubmitExtendsInfo(final String type, final HashMap<String, String> infos) {
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.submitExtendsInfo(type, infos);
            }
        });
    }

    /**
     * The bundle must be non-null because it is logged before any check; only readiness is
     * required, not login.
     */
    @Override
    public void callExtendsAPI(final Bundle bundle) {
        logDebug("callExtendsAPI do. bundle --> " + bundle.toString());
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("callExtendsAPI");
        }
        if (!isSdkReady()) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.callExtendsAPI(bundle);
            }
        });
    }


    /**
     * Requires both readiness and login; otherwise the call is dropped with no callback.
     */
    @Override
    public void openSdkCustomerService(final Context context) {
        logDebug("openSdkCustomerServer do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("openSdkCustomerService");
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.openSdkCustomerService(context);
            }
        });
    }

    /**
     * Requires readiness only, so the page can be opened before any login.
     */
    @Override
    public void openSdkWebPage(final Context context, final String targetUrl, final String type) {
        logDebug("openSdkWebPage do. targetUrl --> " + targetUrl + " type --> " + type);
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("openSdkWebPage");
        }
        if (!isSdkReady()) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.openSdkWebPage(context, targetUrl, type);
            }
        });
    }

    /**
     * Before the SDK is ready the call returns without ever invoking the listener; afterwards the
     * request runs on the main thread through the translation manager.
     */
    public void googleTranslate2(final String text, final String from, final String to, final GoogleTranslateListener listener) {
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("googleTranslate");
        }
        if (!isSdkReady()) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleTranslateManager.getInstance().googleTranslate(text, from, to, listener);
            }
        });
    }

    /**
     * Same readiness gate as googleTranslate2; the listener receives nothing when the SDK is not
     * ready.
     */
    public void googleDetectLanguage2(final String text, final GoogleTranslateListener listener) {
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("googleDetectLanguage");
        }
        if (!isSdkReady()) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleTranslateManager.getInstance().googleDetectLanguage(text, listener);
            }
        });
    }

    /**
     * Same readiness gate; the support check is made on the main thread.
     */
    public void googleCheckSupportLanguage2(final String from, final String to, final GoogleTranslateListener listener) {
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("googleCheckSupportLanguage");
        }
        if (!isSdkReady()) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleTranslateManager.getInstance().googleCheckSupportLanguage(from, to, listener);
            }
        });
    }

    /**
     * Nothing happens, not even a failure callback, when doInit has not installed the wrapper yet.
     */
    @Override
    public void doExitGame(final Context context) {
        logDebug("doExitGame do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("doExitGame");
        }
        if (callback == null) {
            return;
        }
        //API调用频率限制
        if (System.currentTimeMillis() - lastExitGameTime < apiCallIntervalMs) {
            // A second exit request within 300 ms of an accepted one is reported as failed.
            callback.onExitGameFail();
            return;
        }
        lastExitGameTime = System.currentTimeMillis();

        dHandler.post(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked when the runnable runs, not at call time; a ready SDK
                // leaves the exit flow to the platform, otherwise the local confirmation dialog is
                // shown.
                if (isSdkReady()) {
                    platform.doExitGame(context);
                } else {
                    showExitDialog();
                }
            }
        });
    }

    /**
     * Safe to call before init: both targets are null-checked, the listener goes first and the
     * platform second.
     */
    @Override
    public void onStart() {
        logDebug("onStart do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onStart");
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.onStart(context);
        }
        if (platform != null) {
            platform.onStart();
        }
    }

    /**
     * Forwards to the listener's onReStart and the platform, each only when present.
     */
    @Override
    public void onRestart() {
        logDebug("onRestart do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onRestart");
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.onReStart(context);
        }
        if (platform != null) {
            platform.onRestart();
        }
    }

    /**
     * Besides forwarding, stamps SdkInitializer.lastResumeTime and switches the online ping
     * message to type "1"; onStop switches it to type "2".
     */
    @Override
    public void onResume() {
        MsdkManager.resumed=true;
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onResume");
        }
        SdkInitializer.lastResumeTime = System.currentTimeMillis();
        logDebug("onResume do.");
        OnLineManager.PING_MSG = "{\"action\":\"ping\",\"type\":\"1\"}";
        if (lifeCycleListener != null) {
            lifeCycleListener.onResume(context);
        }
        if (platform != null) {
            platform.onResume();
        }
    }

    /**
     * Forwards to the listener and platform when present.
     */
    @Override
    public void onPause() {
        logDebug("onPause do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onPause");
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.onPause(context);
        }
        if (platform != null) {
            platform.onPause();
        }
    }

    /**
     * Sets the ping message variant used while stopped, then forwards.
     */
    @Override
    public void onStop() {
        logDebug("onStop do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onStop");
        }
        OnLineManager.PING_MSG = "{\"action\":\"ping\",\"type\":\"2\"}";
        if (lifeCycleListener != null) {
            lifeCycleListener.onStop(context);
        }
        if (platform != null) {
            platform.onStop();
        }
    }

    /**
     * Besides forwarding, stops gyroscope collection, sets SdkInitializer.destroyed and, on the
     * PlatformHelper platform, releases the share API.
     */
    @Override
    public void onDestroy() {
        logDebug("onDestroy do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onDestroy");
            SjoysApplication.testCore.stopTest();
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.onDestroy(context);
        }
        if (platform != null) {
            platform.onDestroy();
        }

        // Guarded by gyroRegist so a sensor already released by the timer or an exit path is not
        // unregistered twice.
        if (gyroSensor != null) {
            if (gyroRegist) {
                gyroSensor.unregister(this);
                gyroRegist = false;
            }
        }

        // Cancelled and cleared so exit paths that check for null skip it afterwards.
        if (gyroDownTimer != null) {
            gyroDownTimer.cancel();
            gyroDownTimer = null;
        }

        SdkInitializer.destroyed = true;

        if (PlatformHelper.isRaStarPlatform(context)) {
            UMShareAPI.get(context).release();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onActivityResult");
        }
        // This request code ends the process with status 1; it is handled before the context
        // check, so the process exits even when doInit never ran, and the Activity is finished
        // first when it is known.
        if (requestCode == 8881234) {
            if (context == null) {
                System.exit(1);
                return;
            }
            ((Activity) context).finish();
            System.exit(1);
        }
        // Other results are ignored entirely when doInit has not stored a context.
        if (context == null) {
            return;
        }

        logDebug("onActivityResult do. requestCode --> " + requestCode + " resultCode --> " + resultCode);
        if (lifeCycleListener != null) {
            lifeCycleListener.onActivityResult(context, requestCode, resultCode, data);
        }
        if (platform != null) {
            platform.onActivityResult(requestCode, resultCode, data);
        }

        // Results reach the permission manager only when it was created in doInit.
        if (DeviceUtils2.isRuntimePermissionNeeded(context)) {
            if (permissionsManager != null) {
                permissionsManager.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Share results go to the Umeng share API and the share core; any Throwable is caught so a
        // share failure cannot break the game's result handling.
        if (PlatformHelper.isRaStarPlatform(context)) {
            try {
                UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
                RastarShareCore.getInstance().onActivityResult(requestCode, resultCode, data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the new intent to the listener and platform when present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        logDebug("onNewIntent do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onNewIntent");
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.onNewIntent(context, intent);
        }
        if (platform != null) {
            platform.onNewIntent(intent);
        }
    }

    /**
     * The listener receives the change through its mOnConfigurationChanged method.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logDebug("onConfigurationChanged do.");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onConfigurationChanged");
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.mOnConfigurationChanged(context, newConfig);
        }
        if (platform != null) {
            platform.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Forwards to the listener, then the platform, then the permission manager when runtime
     * permissions apply and it exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onRequestPermissionsResult");
        }
        logDebug("onRequestPermissionsResult do.");
        if (lifeCycleListener != null) {
            lifeCycleListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (platform != null) {
            platform.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (DeviceUtils2.isRuntimePermissionNeeded(context)) {
            if (permissionsManager != null) {
                permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Only the platform receives focus changes; the lifecycle listener is not called.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (platform != null) {
            platform.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Stored session values are cleared to empty strings and the flag to false, then the in-memory
     * SdkConfig is reset, so getUid and later calls start with no user.
     */
    private void resetSessionState() {
        AccountPrefs.setAccessToken(context, "");
        AccountPrefs.setUid(context, "");
        AccountPrefs.setSession(context, "");
        AccountPrefs.setOrderInfo(context, "");
        AccountPrefs.setFlag(context, false);
        AccountPrefs.setRoleInfo(context, "");
        SdkConfig.reset();
    }

    /**
     * All debug output of this class goes through Logger2 with LOG_TAG.
     */
    private void logDebug(String msg) {
        Logger2.log(LOG_TAG, msg);
    }

    /**
     * Used only when exit is requested before the SDK is ready; the dialog cannot be dismissed by
     * back or outside touch, so one of its two buttons always decides.
     */
    private void showExitDialog() {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("您确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("是的",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Goes through the wrapper, which tracks logout when logged in and
                                // already stops the sensor and timer; the checks below then find
                                // gyroRegist false and the timer null and do nothing.
                                if (callback != null) {
                                    callback.onExitGameSuccess();
                                }
                                if (gyroSensor != null) {
                                    if (gyroRegist) {
                                        gyroSensor.unregister(MsdkManager.this);
                                        gyroRegist = false;
                                    }
                                }
                                if (gyroDownTimer != null) {
                                    gyroDownTimer.cancel();
                                    gyroDownTimer = null;
                                }

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Declining reports an exit failure through the wrapper.
                                if (callback != null) {
                                    callback.onExitGameFail();
                                }
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * One debug dialog is kept and reused for every confirmation, so at most one is shown at a
     * time.
     */
    private DebugDialog dialog;

    /**
     * Any open dialog is dismissed first; the dialog is built once with its enter and exit
     * animations and dimming, and later requests pass the new message and listener to update.
     */
    private void showConfirmDialog(String message,
                                   DebugDialog.Listener listener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog == null) {
            dialog = new DebugDialog(context, message, listener).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).dimEnabled(true);
        } else {
            dialog.update(message, listener);
        }
        dialog.show();
    }

    /**
     * Builds the review text, for example type "roleCreate" with {roleId=7} gives a dashed line,
     * the check prompt, "调用接口：roleCreate", "roleId --> 7" and a closing dashed line; entry order
     * follows HashMap iteration and is not fixed.
     */
    private void showDebugDialog(String type, HashMap<String, String> infos,
                                 DebugDialog.Listener listener) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("- - - - - - - - - - - - - - - - - -\n");
        stringBuilder.append("请检查以下数据是否正确:\n");
        stringBuilder.append("调用接口：" + type + "\n");
        if (infos != null && !infos.isEmpty()) {
            for (Map.Entry<String, String> entry : infos.entrySet()) {
                stringBuilder.append(entry.getKey() + " --> "
                        + entry.getValue() + "\n");
            }
        }
        stringBuilder.append("- - - - - - - - - - - - - - - - - -");
        showConfirmDialog(stringBuilder.toString(), listener);
    }

    /**
     * In debug builds a summary of the order is shown first; confirming sends the request and
     * cancelling reports "pay_cancel" through the wrapper, where it is tracked as a pay error.
     */
    public void doPay(final Context context, final HashMap<String, String> infos) {
        final String money = infos.get("money");
        final String orderNo = infos.get("order_no");
        final String orderName = infos.get("order_name");
        final String orderExt = infos.get("order_ext");
        final String roleId = infos.get("role_id");
        final String roleName = infos.get("role_name");
        final String roleLevel = infos.get("role_level");
        final String serverId = infos.get("server_id");
        final String serverName = infos.get("server_name");
        // order_ext appears in the summary but is not among the keys doPayRequest requires.
        if (appConfig.isDebug()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("充值金额：" + money + "元\n");
            stringBuilder.append("订单单号：" + orderNo + "\n");
            stringBuilder.append("商品名称：" + orderName + "\n");
            stringBuilder.append("拓展数据：" + orderExt + "\n");
            stringBuilder.append("角色ID：" + roleId + "\n");
            stringBuilder.append("角色名称：" + roleName + "\n");
            stringBuilder.append("角色等级：" + roleLevel + "\n");
            stringBuilder.append("服务器ID：" + serverId + "\n");
            stringBuilder.append("服务器名：" + serverName + "\n");
            showConfirmDialog(stringBuilder.toString(), new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doPayRequest(context, infos);
                }

                @Override
                public void onCancel() {
                    callback.onPayFail("pay_cancel");
                }
            });
        } else {
            doPayRequest(context, infos);
        }
    }

    /**
     * Each of the eight keys read here must be non-empty; if, for example, "server_name" is
     * missing the pay fails with "支付参数为空" and the platform is never called.
     */
    private void doPayRequest(Context context, HashMap<String, String> infos) {
        final String money = infos.get("money");
        final String orderNo = infos.get("order_no");
        final String orderName = infos.get("order_name");
        final String roleId = infos.get("role_id");
        final String roleName = infos.get("role_name");
        final String roleLevel = infos.get("role_level");
        final String serverId = infos.get("server_id");
        final String serverName = infos.get("server_name");
        if (TextUtils.isEmpty(money) || TextUtils.isEmpty(orderNo)
                || TextUtils.isEmpty(orderName) || TextUtils.isEmpty(roleId)
                || TextUtils.isEmpty(roleName) || TextUtils.isEmpty(roleLevel)
                || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(serverName)) {
            callback.onPayFail("支付参数为空");
            return;
        }
        if (platform != null) {
            // Passes the stored this.context rather than the context argument.
            platform.userPay(this.context, infos);
        }
    }

    /**
     * Reads an optional logger switch from an ini file under the SD card path, then turns logging
     * on when DEBUG, macConfig's switch or the file's switch equals 1.
     */
    private void initLoggerSwitch() {

        if (!TextUtils.isEmpty(SDCardUtils.getSDCardPath())) {
            String filePath = SDCardUtils.getSDCardPath() + "RaStar_Logger.ini";
            try {
                File sFile = new File(filePath);
                if (sFile.exists()) {
                    FileInputStream inputStream = new FileInputStream(sFile);
                    Properties p = new Properties();
                    p.load(inputStream);
                    inputStream.close();
                    // A file without "loggerSwitch" makes parseInt receive null and throw; the
                    // catch below leaves loggerSwitch at 0.
                    loggerSwitch = Integer.parseInt(p.getProperty("loggerSwitch"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // macConfig must already be loaded, which doInit ensures by loading it before this call.
        if (DEBUG || macConfig.getLoggerSwitch() == 1 || loggerSwitch == 1) {
            initLogger(true);
            RequestLogSwitch.setEnabled(true);
        } else {
            initLogger(false);
            RequestLogSwitch.setEnabled(false);
        }
    }

    /**
     * Only the true case adds a pretty-format adapter showing thread info and 5 method frames; the
     * false case adds nothing.
     */
    private void initLogger(boolean isDebug) {
        if (isDebug) {
            PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(5)
                    .tag(RASTAR_TAG)
                    .build();
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

        }
    }

    /**
     * Synchronized so the platform assignment and its init call happen as one step; platform is
     * assigned before its doInit, yet isSdkReady stays false until the wrapper's onInitSuccess
     * sets initialized.
     */
    private synchronized void initPlatform() {
        PlatformCore core = SJoyMSDK.getPlatform();
        this.platform = core;
        // The platform receives macConfig before its own init starts.
        core.setPlatformConfig(macConfig);
        core.doInit(context, AccountPrefs.getChannel(context), callback);
    }

    /**
     * Both parts are needed: platform becomes non-null in initPlatform before init finishes, and
     * initialized can be true only after success.
     */
    private boolean isSdkReady() {
        return initialized && platform != null;
    }

    /**
     * Logs and turns the initializer off; when startSdkInit has not run yet, for example while a
     * notice is still open, initializer is null and only the log happens.
     */
    private void reinitSdk() {
        logDebug("SDK未初始化，正在重新初始化！");
        if (initializer != null) {
            initializer.setEnabled(false);
        }
    }

    /**
     * Wraps the game's callback so each result is tracked and updates initialized, isLogin and
     * isLogout before being forwarded; the game's callback must be non-null because it is called
     * without checks.
     */
    private void setCallback(final SJoyMsdkCallback callback) {
        this.callback = new SJoyMsdkCallback() {
            @Override
            public void onInitSuccess() {
                // Set before the game is told, so calls the game makes inside its own
                // onInitSuccess already pass isSdkReady.
                initialized = true;
                SdkInitializer.setInitializing(false);
                TrackReporter.trackSdkRunLog(context, "init_success");
                callback.onInitSuccess();

                // A pending login wins over a pending switch; both flags are cleared afterwards,
                // so a switch requested alongside a login is dropped.
                if (pendingLogin) {
                    doLogin(context);
                } else if (pendingSwitch) {
                    doUserSwitch(context);
                }
                pendingLogin = false;
                pendingSwitch = false;

                if (SjoysApplication.testCore != null) {
                    SjoysApplication.testCore.startTest((Activity) context);
                    SjoysApplication.testCore.notifyChange("onInitSuccess(初始化成功)");
                }
            }

            @Override
            public void onInitFail(String msg) {
                if (SjoysApplication.testCore != null) {
                    SjoysApplication.testCore.notifyChange("onInitFail(初始化失败)");
                }
                // Cleared so later calls see the SDK as not ready; the initializing flag is also
                // released.
                initialized = false;
                SdkInitializer.setInitializing(false);
                TrackReporter.trackSdkError(context, "error_init", msg);
                callback.onInitFail(msg);
            }

            @Override
            public void onLoginSuccess(Bundle bundle) {
                // A successful login clears isLogout, so later userLogin calls go to the platform
                // login again.
                isLogin = true;
                isLogout = false;
                TrackReporter.trackSdkRunLog(context, "login_success");
                callback.onLoginSuccess(bundle);
            }

            @Override
            public void onLoginFail(String msg) {
                TrackReporter.trackSdkError(context, "error_loin", msg);
                callback.onLoginFail(msg);
            }

            @Override
            public void onUserSwitchSuccess(Bundle bundle) {
                // A successful switch counts as a login for the isLogin gates and is tracked with
                // the same "login_success" entry.
                isLogin = true;
                isLogout = false;
                TrackReporter.trackSdkRunLog(context, "login_success");
                callback.onUserSwitchSuccess(bundle);
            }

            @Override
            public void onUserSwitchFail(String msg) {
                TrackReporter.trackSdkError(context, "error_switch", msg);
                callback.onUserSwitchFail(msg);
            }

            @Override
            public void onPaySuccess(Bundle bundle) {
                callback.onPaySuccess(bundle);
            }

            @Override
            public void onPayFail(String msg) {
                TrackReporter.trackSdkError(context, "error_pay", msg);
                callback.onPayFail(msg);
            }

            @Override
            public void onLogoutSuccess() {
                // Setting isLogout makes the next userLogin call route to userSwitch.
                isLogin = false;
                isLogout = true;
                TrackReporter.trackSdkRunLog(context, "logout");
                callback.onLogoutSuccess();
            }

            @Override
            public void onLogoutFail(String msg) {
                callback.onLogoutFail(msg);
            }

            // A logout is tracked on exit when the user is logged in at that moment. The
            // sensor and timer are stopped before the game callback runs.
            @Override
            public void onExitGameSuccess() {
                if (isLogin) {
                    //用户登出行为埋点
                    TrackReporter.trackSdkRunLog(context, "logout");
                }
                //用户退出游戏

                if (gyroSensor != null) {
                    if (gyroRegist) {
                        gyroSensor.unregister(MsdkManager.this);
                        gyroRegist = false;
                    }
                }
                if (gyroDownTimer != null) {
                    gyroDownTimer.cancel();
                    gyroDownTimer = null;
                }
                // The game's callback runs last, after tracking and sensor cleanup.
                callback.onExitGameSuccess();
            }

            @Override
            public void onExitGameFail() {
                // Forwarded without tracking.
                callback.onExitGameFail();
            }
        };
    }

    /**
     * Only gyroscope events are used; the first one after registration becomes the baseline, and
     * each event replaces gyroData rather than adding to it.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;

        int sensorType = sensorEvent.sensor.getType();

        if (sensorType == Sensor.TYPE_GYROSCOPE) {

            float x = values[0];
            float y = values[1];
            float z = values[2];

            if (gyroFirstRead) {
                Base_x = x;
                Base_y = y;
                Base_z = z;

                gyroFirstRead = false;
            }

            // A baseline that is NaN or infinite makes every later reading report the zero string,
            // since the baseline is set only once per registration.
            if (Float.isInfinite(Base_x) || Float.isNaN(Base_x) ||
                    Float.isInfinite(Base_y) || Float.isNaN(Base_y) ||
                    Float.isInfinite(Base_z) || Float.isNaN(Base_z)) {
                this.gyroData = "0.000000|0.000000|0.000000";
            } else {
                // Each axis is passed with its baseline to DeviceUtils2.calibrate and formatted,
                // then the three values are joined with "|".
                String deltaX = DeviceUtils2.formatFloat(DeviceUtils2.calibrate(Base_x, x));
                String deltaY = DeviceUtils2.formatFloat(DeviceUtils2.calibrate(Base_y, y));
                String deltaZ = DeviceUtils2.formatFloat(DeviceUtils2.calibrate(Base_z, z));
                this.gyroData = (deltaX + "|" + deltaY + "|" + deltaZ);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Does nothing before initPlatform has run, and the drawable is not kept for later.
     */
    public void setScreenCaptureDrawable(ScreenCaptureDrawable drawable) {
        if (platform != null) {
            platform.setScreenCaptureDrawable(drawable);
        }
    }

    /**
     * Like setScreenCaptureDrawable, the callback is lost when it is set before the platform
     * exists.
     */
    public void setServiceIssueCallback(RSServiceIssueCallback serviceIssueCallback) {
        if (platform != null) {
            platform.setServiceIssueListener(serviceIssueCallback);
        }
    }

    /**
     * Returns SdkConfig.uid only when ready and logged in; otherwise it returns "", which is also
     * what doInit's reset leads to.
     */
    public String getUid() {
        try {
            if (isSdkReady() && isLogin) {
                return SdkConfig.uid;
            }
        } catch (Exception e) {
            logDebug("无法获取用户uid");
        }

        logDebug("SDK 未登录");

        return "";
    }

    /**
     * When not ready or not logged in the callback is never called.
     */
    public void showCertificationPage(final RSResultCallback callback) {
        logDebug("showCertificationPage do ");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("showCertificationPage");
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.showCertificationPage(callback);
            }
        });

    }

    /**
     * Same gating as showCertificationPage; the callback gets nothing when the gate fails.
     */
    public void getCertificationInfo(final RSResultCallback callback) {
        logDebug("getCertificationInfo do ");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("getCertificationInfo");
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }

        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.getCertificationInfo(callback);
            }
        });
    }

    /**
     * Needs readiness, login and all seven keys non-empty; any missing key ends the call silently,
     * and reporter exceptions are caught in both the debug and normal paths.
     */
    public void submitChatData(final HashMap<String, String> infos) {
        logDebug("sumitChatData do. infos --> " + DeviceUtils2.mapToString(infos));
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("sumitChatData");
            SjoysApplication.testCore.notifyRoleChange("sumitChatData", infos);
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }

        String where = infos.get("where");
        String guildId = infos.get("guild_id");
        String message = infos.get("message");
        String roleLevel = infos.get("role_level");
        String vip = infos.get("vip");
        String pay = infos.get("pay");
        String chatTimestamp = infos.get("chat_timestamp");

        if (TextUtils.isEmpty(where) || TextUtils.isEmpty(message) || TextUtils.isEmpty(guildId)
                || TextUtils.isEmpty(roleLevel) || TextUtils.isEmpty(vip) || TextUtils.isEmpty(pay)
                || TextUtils.isEmpty(chatTimestamp)) {
            return;
        }

        if (appConfig.isDebug()) {
            showDebugDialog("sumitChatData", infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    try {
                        ChatDataReporter.getInstance(context).report(infos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            try {
                ChatDataReporter.getInstance(context).report(infos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the platform only after readiness and login are confirmed, so platform is non-null
     * there.
     */
    private boolean isCertificationSupported() {
        if (!isSdkReady() || !isLogin) {
            return false;
        }
        return platform.isSupportCertification();
    }

    /**
     * Evaluates isCertificationSupported twice, once for the log and once for the decision.
     */
    public boolean isSupportCertificationPage() {
        logDebug("isSupportCertificationPage" + "-->" + "isSupportCertification()" + "-->" +
                isCertificationSupported());
        if (isCertificationSupported()) {
            return platform.isSupportCertificationPage();
        } else {
            return false;
        }
    }

    /**
     * Returns false unless the SDK is ready, logged in and the platform supports certification.
     */
    public boolean isSupportCertificationInfo() {
        logDebug("isSupportCertificationInfo" + "-->" + "isSupportCertification()" + "-->" +
                isCertificationSupported());
        if (isCertificationSupported()) {
            return platform.isSupportCertificationInfo();
        } else {
            return false;
        }

    }

    /**
     * Shuts down the online service directly, with no readiness or login check.
     */
    public void logoutRoleOnline(){
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("logoutRoleOnline");
        }
        OnLineManager.getInstance().disposeService(null);
    }

    /**
     * Both null checks run on the main thread when the runnable executes, so a platform still
     * missing at that moment is skipped silently.
     */
    public void onlineGameRole(final Activity activity){
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("onlineGameRole");
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                if (platform!=null && activity!=null){
                    platform.onlineGameRole(activity);
                }
            }
        });
    }

    /**
     * The callback is never called when the SDK is not ready or no one is logged in.
     */
    public void getVerifyUserInfo(final RSCertificationCallback callback){
        logDebug("getVerifyUserInfo do ");
        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("getVerifyUserInfo");
        }
        if (!isSdkReady() || !isLogin) {
            return;
        }
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.getVerifyUserInfo(callback);
            }
        });
    }

    /**
     * Same gating and debug confirmation as the role calls; cancelling the dialog drops the task.
     */
    public void submitRoleTask(final HashMap<String, String> infos){

        logDebug("submitRoleTask do. infos --> " + infos);

        if (SjoysApplication.testCore != null) {
            SjoysApplication.testCore.notifyChange("submitRoleTask");
            SjoysApplication.testCore.notifyRoleChange("submitRoleTask", infos);
        }

        if (!isSdkReady() || !isLogin) {
            return;
        }

        if (appConfig.isDebug()) {
            showDebugDialog("submitRoleTask : ", infos, new DebugDialog.Listener() {
                @Override
                public void onConfirm() {
                    doSubmitRoleTask(infos);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            doSubmitRoleTask(infos);
        }
    }

    /**
     * Forwards the task data on the main thread.
     */
    private void doSubmitRoleTask(final HashMap<String, String> infos){
        dHandler.post(new Runnable() {
            @Override
            public void run() {
                platform.submitRoleTask(infos);
            }
        });
    }

    /**
     * Configures Umeng only when sjoys_umeng.ini loads and has a non-empty UMAppKey; the channel
     * defaults to "umeng_sjoys", and values are trimmed before use.
     */
    private void initUmeng() {

        Properties p = DeviceUtils2.loadProperties(context, "sjoys_umeng.ini");
        if (p != null) {
            if (p.containsKey("UMAppKey") && !TextUtils.isEmpty(p.getProperty("UMAppKey"))) {
                UMConfigure.init(context,
                        p.getProperty("UMAppKey").trim(),
                        p.getProperty("UMChannel", "umeng_sjoys").trim(),
                        UMConfigure.DEVICE_TYPE_PHONE,
                        "");
                //qq的appid, qq的appKey
                if (p.containsKey("QQAppId") && p.containsKey("QQAppKey")
                        && !p.getProperty("QQAppId").trim().isEmpty()
                        && !p.getProperty("QQAppKey").trim().isEmpty()) {
                    PlatformConfig.setQQZone(p.getProperty("QQAppId").trim(),
                            p.getProperty("QQAppKey").trim());

                    PlatformConfig.setQQFileProvider(context.getPackageName() + ".fileprovider");
                }
                //微信的appid,微信的appKey
                if (p.containsKey("WXAppId") && p.containsKey("WXAppKey")
                        && !p.getProperty("WXAppId").trim().isEmpty()
                        && !p.getProperty("WXAppKey").trim().isEmpty()) {
                    PlatformConfig.setWeixin(p.getProperty("WXAppId").trim(),
                            p.getProperty("WXAppKey").trim());

                    PlatformConfig.setWXFileProvider(context.getPackageName() + ".fileprovider");
                }
                // Logging and the share config that needs auth on user info are applied whenever
                // the app key is present, whichever share pairs were configured.
                UMConfigure.setLogEnabled(true);

                UMShareConfig config = new UMShareConfig();
                config.isNeedAuthOnGetUserInfo(true);
                UMShareAPI.get(context).setShareConfig(config);

            }
        }
    }
}
