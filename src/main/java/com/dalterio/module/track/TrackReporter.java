/*
 * Static entry points that forward tracking requests to RastarTrackHelper or ErrorReporter,
 * logging most of them under one tag first. The role and role-task methods turn a string map into
 * a RoleParams, fill in real server fields and defaults, and attach the SDK user uid read from
 * SJoyMSDK. The error-report methods wrap a callback so that both outcomes are logged before
 * anything is passed on. The class keeps no state apart from the log tag.
 */
package com.dalterio.module.track;

import android.content.Context;
import android.text.TextUtils;

import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.module.trackcore.RastarEventType;
import com.dalterio.module.trackcore.RastarTrackHelper;
import com.dalterio.module.trackcore.RastarTrackResult;
import com.dalterio.module.trackcore.bean.RoleParams;
import com.dalterio.msdk.SJoyMSDK;

import java.util.HashMap;

/**
 * 打点机制
 *
 */
public class TrackReporter {
    private static final String TAG = "RSTracker";


    /**
     * 初始化
     *
     * @param context
     * @param l
     */
    public static void initOaid(Context context, RastarTrackResult l) {
        RastarTrackHelper.initObtainOaid(context, l);
    }


    /**
     * 根据SDK游戏标识激活相关SDK的服务
     */
    public static void initActive(Context context, String gameFlag, String gameId, String appId, String appKey, boolean isLogEnable) {
        RastarTrackHelper.initActive(context, gameFlag, gameId, appId, appKey, isLogEnable);
    }

    /**
     * 角色事件
     *
     * @param action     实体埋点事件 create 角色创建、update 角色更新、up_level 角色升级、enter 角色进入
     * @param trackInfos 需要上报的角色数据
     */
    public static void trackRoleAction(Context context, String action, HashMap<String, String> trackInfos) {
        // Works on a copy, so the caller's map is left unchanged even though timeCreate and the
        // real server fields are rewritten below.
        HashMap<String, String> infos = new HashMap<>();
        infos.putAll(trackInfos);
        try {
            // Appending "000" multiplies the value by 1000 in text form, so "1600000000" becomes
            // "1600000000000". A value given in seconds therefore ends up in milliseconds. A
            // missing or empty value falls back to the current time in milliseconds.
            if (infos.containsKey("timeCreate")
                    && !TextUtils.isEmpty(infos.get("timeCreate"))) {
                infos.put("timeCreate",
                        Long.parseLong(infos.get("timeCreate")) + "000");
            } else {
                infos.put("timeCreate", System.currentTimeMillis() + "");
            }
        } catch (Throwable e) {
            // Reached when timeCreate is not a valid long (for example "12a"), because parseLong
            // throws NumberFormatException. The value is replaced with the current time.
            infos.put("timeCreate", System.currentTimeMillis() + "");
        }
        log("trackRoleAction do. \n"
                + "action --> " + action + "\n"
                + "trackInfos --> " + DeviceUtils2.mapToString(infos));

        // Empty or missing real server fields copy the plain server fields. If those are missing
        // too, null is stored.
        if (TextUtils.isEmpty(infos.get("realServerId"))) {
            infos.put("realServerId", infos.get("serverId"));
        }
        if (TextUtils.isEmpty(infos.get("realServerName"))) {
            infos.put("realServerName", infos.get("serverName"));
        }

        // By this point timeCreate is always set, so the empty check in setCreateTime never picks
        // 0.
        RoleParams roleParams = new RoleParams()
                .setRoleName(infos.get("roleName"))
                .setRoleId(infos.get("roleId"))
                .setServerName(infos.get("serverName"))
                .setServerId(infos.get("serverId"))
                .setPartyName(infos.get("partyName"))
                .setVip(infos.get("vip"))
                .setRoleLevel(infos.get("roleLevel"))
                .setRealServerId(infos.get("realServerId"))
                .setRealServerName(infos.get("realServerName"))
                .setCreateTime(TextUtils.isEmpty(infos.get("timeCreate")) ? 0 : Long.parseLong(infos.get("timeCreate")));

        // action must not be null, because a switch on a null String throws NullPointerException.
        // Any action other than the four listed leaves type null, and it is still passed on.
        RastarEventType type = null;
        switch (action) {
            case TrackEvents.enter:
                type = RastarEventType.ENTER_GAME;
                break;
            case TrackEvents.create:
                type = RastarEventType.ROLE_CREATE;
                break;
            case TrackEvents.upLevel:
                type = RastarEventType.ROLE_LEVELUP;
                break;
            case TrackEvents.update:
                type = RastarEventType.ROLE_UPDATE;
                break;
        }

        RastarTrackHelper.onEventGameRole(roleParams, SJoyMSDK.getInstance().getSdkUserUid(), type);
    }

    /**
     * SDK运行日志
     *
     * @param runAction
     */
    public static void trackSdkRunLog(Context context, String runAction) {
        log("trackSDKRunLog do. "
                + "runAction --> " + runAction);
        RastarTrackHelper.onEventRunning(runAction);
    }

    /**
     * 出错日志
     *
     * @param errorAction
     * @param errorMsg
     */
    public static void trackSdkError(Context context, String errorAction, String errorMsg) {
        log("trackSDKError do. "
                + "\nerrorAction --> " + errorAction
                + "\nerrorMsg --> " + errorMsg);
        RastarTrackHelper.onEventRunError(errorAction, errorMsg);
    }

    public static void trackSdkReportError(Context context, final RSHttpCallback listener) {
        log("trackSDKReportError do. ");
        // Logs both outcomes, then forwards them to listener only when it is non-null, so passing
        // null is allowed.
        ErrorReporter.reportError(context, new RSHttpCallback() {
            @Override
            public void onSuccess(String result) {
                log("trackSDKReportError"
                        + "\nonSuccess --> " + result);
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFail(int code, String errorMsg) {
                log("trackSDKReportError"
                        + "\nonFail --> " + errorMsg);
                if (listener != null) {
                    listener.onFail(code, errorMsg);
                }
            }
        });
    }

    /**
     * 响应数据格式错误时上报
     *
     * @param context
     */
    public static void trackSdkResponseFormatError(Context context, String url) {
        log("trackSDKResponseFormatError do. ");
        // The result is only logged, and the caller gets no callback.
        ErrorReporter.reportResponseFormatError(context, url, new RSHttpCallback() {
            @Override
            public void onSuccess(String result) {
                log("trackSDKResponseFormatError"
                        + "\nonSuccess --> " + result);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                log("trackSDKResponseFormatError"
                        + "\nonFail --> " + errorMsg);
            }
        });
    }

    /**
     * 节点统计
     *
     * @param node --》 SDK节点名称
     */
    public static void trackSdkNodeLog(Context context, String node) {
        log("trackSDKNodeLog do. "
                + "node --> " + node);
        RastarTrackHelper.onEventNode(node);
    }

    public static void trackSdkGyroscopeCollect(String gyroscopeData) {
        log("trackSDKGyroscopeCollect do  --> " + gyroscopeData);
        //上传陀螺仪分析
        RastarTrackHelper.onEventGyro(gyroscopeData);
    }

    /**
     * 角色任务事件
     */
    public static void trackRoleTaskAction(HashMap<String, String> infos) {
        // Unlike trackRoleAction, this mutates the caller's map in place and does not copy it
        // first.
        log("trackRoleTaskAction do. \n"
                + "infos --> " + DeviceUtils2.mapToString(infos));

        if (TextUtils.isEmpty(infos.get("realServerId"))) {
            infos.put("realServerId", infos.get("serverId"));
        }
        if (TextUtils.isEmpty(infos.get("realServerName"))) {
            infos.put("realServerName", infos.get("serverName"));
        }
        //如果是空的会闪退
        if (TextUtils.isEmpty(infos.get("task_type"))) {
            infos.put("task_type", "1");
        }

        // coast_time falls back to 0 only when it is empty. A non-numeric coast_time or task_type
        // makes parseInt throw NumberFormatException, which is not caught here.
        RoleParams roleParams = new RoleParams()
                .setRoleName(infos.get("roleName"))
                .setRoleId(infos.get("roleId"))
                .setServerName(infos.get("serverName"))
                .setServerId(infos.get("serverId"))
                .setRoleLevel(infos.get("roleLevel"))
                .setTaskParentId(infos.get("task_parent_id"))
                .setTaskId(infos.get("gameTaskId"))
                .setTaskName(infos.get("gameTaskName"))
                .setRealServerId(infos.get("realServerId"))
                .setRealServerName(infos.get("realServerName"))
                .setCoastTime(TextUtils.isEmpty(infos.get("coast_time")) ? 0 : Integer.parseInt(infos.get("coast_time")))
                .setTaskType(Integer.parseInt(infos.get("task_type")));
        RastarTrackHelper.onEventRoleTask(roleParams, SJoyMSDK.getInstance().getSdkUserUid());
    }

    /**
     * 区间时长统计
     *
     * @param openid
     * @param gameId
     * @param trackEvents
     */
    public static void trackDaySpan(String openid, String gameId, String trackEvents) {
        RastarTrackHelper.onEventDaySpan(openid, gameId, trackEvents);
    }

    public static void initDevice(Context context) {
        RastarTrackHelper.onEventInitDevice(context);
    }

    /**
     * Every log line from this class goes through Logger2 with the RSTracker tag.
     */
    private static void log(String msg) {
        Logger2.log(TAG, msg);
    }

}
