/*
 * Sends analytics events over HTTP. Each public event method builds a parameter map and passes it
 * to send. send adds the stored activation values, the event name, the device id, a seconds
 * timestamp and a signature made with the app key, then posts the map and only logs the outcome.
 * The static context must be set by initEntry, initObtainOaid, initActive or onEventInitDevice
 * first, or send drops the event. Events sent before initActive are signed with an empty key and
 * carry no game fields.
 */
package com.dalterio.module.trackcore;

import android.content.Context;
import android.os.Build;

import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.module.trackcore.bean.RoleParams;

import java.util.HashMap;

/**
 * 数据上报核心: every event is posted as a form to the tracking endpoint ("track/event") with its
 * name in "event", the device id and the values handed to initActive.
 */
public class RastarTrackHelper {

    private static final String TAG = "RSTrackCore";

    /**
     * initEntry stores what it is given; the other three setters store the application context.
     */
    private static Context sContext;
    private static String sAppKey = "";
    private static boolean sLogEnable;
    /**
     * Merged into every event; a later initActive overwrites its three keys.
     */
    private static final HashMap<String, String> sActive = new HashMap<>();

    /** Keeps the application's base context, so events need no context of their own. */
    public static void initEntry(Context base) {
        sContext = base;
    }

    /**
     * No OAID provider exists on this device, so the lookup ends at once without an id.
     */
    public static void initObtainOaid(Context context, RastarTrackResult callback) {
        sContext = context.getApplicationContext();
        log("initObtainOaid: no oaid provider");
        if (callback != null) {
            callback.onResult();
        }
    }

    /** Activates reporting for the game; appKey signs each event. */
    public static void initActive(Context context, String gameFlag, String gameId, String appId,
                                  String appKey, boolean isLogEnable) {
        sContext = context.getApplicationContext();
        // A null key is kept as empty text.
        sAppKey = appKey == null ? "" : appKey;
        sLogEnable = isLogEnable;
        sActive.put("game_flag", gameFlag);
        sActive.put("game_id", gameId);
        sActive.put("track_app_id", appId);
        // The activation event goes through send, so it already carries the values stored just
        // above.
        send("active", new HashMap<String, String>());
    }

    public static void onEventGameRole(RoleParams roleParams, String uid, RastarEventType type) {
        HashMap<String, String> params = roleParams.toParams();
        params.put("uid", uid);
        // A null type is sent as an empty role_event instead of failing on name().
        params.put("role_event", type == null ? "" : type.name());
        send("role", params);
    }

    public static void onEventRoleTask(RoleParams roleParams, String uid) {
        HashMap<String, String> params = roleParams.toParams();
        params.put("uid", uid);
        send("role_task", params);
    }

    public static void onEventRunning(String runAction) {
        send("run", one("action", runAction));
    }

    public static void onEventRunError(String errorAction, String errorMsg) {
        HashMap<String, String> params = one("action", errorAction);
        params.put("msg", errorMsg);
        send("run_error", params);
    }

    public static void onEventNode(String node) {
        send("node", one("node", node));
    }

    public static void onEventGyro(String gyroData) {
        send("gyro", one("data", gyroData));
    }

    public static void onEventDaySpan(String openid, String gameId, String trackEvents) {
        HashMap<String, String> params = one("openid", openid);
        params.put("span_game_id", gameId);
        params.put("events", trackEvents);
        send("day_span", params);
    }

    public static void onEventInitDevice(Context context) {
        sContext = context.getApplicationContext();
        HashMap<String, String> params = one("device_model", Build.MODEL);
        params.put("device_brand", Build.MANUFACTURER);
        params.put("os_ver", Build.VERSION.RELEASE);
        send("init_device", params);
    }

    /**
     * Returns a fresh mutable map that callers extend before sending.
     */
    private static HashMap<String, String> one(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static void send(final String event, HashMap<String, String> params) {
        if (sContext == null) {
            log("drop " + event + ": no context");
            return;
        }
        // Activation keys overwrite same-named caller keys. The fixed keys below also overwrite
        // any caller "event", "device_id", "tm" or "sign".
        params.putAll(sActive);
        params.put("event", event);
        params.put("device_id", DeviceIdCache.getInstance().getDeviceId(sContext));
        // Milliseconds divided down to whole seconds, e.g. 1700000000123 becomes "1700000000".
        params.put("tm", System.currentTimeMillis() / 1000 + "");
        // Computed only after every other entry, including tm, is in place.
        params.put("sign", RequestParams.computeSign(params, sAppKey));
        HttpClient.post(ApiUrls.url("track/event"), params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                log(event + " sent, code " + response.code);
            }

            @Override
            public void onFailure(int code, String msg) {
                log(event + " failed: " + code + " " + msg);
            }
        });
    }

    private static void log(String msg) {
        // Logging stays off until initActive enables it, so drops and results before then are
        // silent.
        if (sLogEnable) {
            Logger2.log(TAG, msg);
        }
    }
}
