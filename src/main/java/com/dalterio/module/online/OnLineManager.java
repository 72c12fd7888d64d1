/*
 * Keeps one WebSocket session with the SDK server for the current game role and reacts to what the
 * server pushes over it. connect fetches a token over HTTP, builds a signed connect URL from role,
 * account and device fields, and opens an auto-reconnecting client whose only listener is
 * messageListener. Each text frame is dispatched on its "action" field: a successful connect reply
 * starts the heartbeat and sends start messages, report replies go to the reporters, and server
 * notices arm NoticeState flags, open dialogs and are answered with signed acks built here. One
 * main-looper Handler carries both the heartbeat and a delayed close, and disposeService clears it
 * and drops the socket. The instance is a lazily created singleton, and only getOrCreate passes
 * SdkEvents to MessageDispatcher.
 */
package com.dalterio.module.online;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.common.MinorsLimitDialog;
import com.dalterio.module.common.OutlineTipsDialog;
import com.dalterio.module.common.PlatformMinorsLimitDialog;
import com.dalterio.module.common.active.VerifyManager;
import com.dalterio.module.control.SdkEvents;
import com.dalterio.module.control.listener.BrowserLinkListener;
import com.dalterio.module.control.listener.CountdownListener;
import com.dalterio.module.control.listener.ListenerFlags;
import com.dalterio.module.control.listener.PlatformLinkListener;
import com.dalterio.module.control.state.NoticeState;
import com.dalterio.module.online.chat.ChatDataReporter;
import com.dalterio.module.online.dispatch.MessageDispatcher;
import com.dalterio.module.online.role.RoleUpgradeReporter;
import com.dalterio.module.online.model.CertificationMessage;
import com.dalterio.module.online.model.MessageResponse;
import com.dalterio.module.online.model.MinorsLimitMessage;
import com.dalterio.module.online.model.NotifyMessage;
import com.dalterio.module.online.model.RealNameResult;
import com.dalterio.module.online.api.TokenApi;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.msdk.adapter.PlatformAdapter;
import com.dalterio.msdk.platform.PlatformHelper;
import com.dalterio.open.common.AppUtils;
import com.dalterio.open.common.DeviceUtils;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okio.ByteString;
import com.dalterio.sdk.SJoySdkCore;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OnLineManager {

    private static final String LOG_TAG = "OnLine";

    /**
     * Delay before the first app-level ping and between later ones, 30 * 1000 = 30,000 ms. It is
     * separate from the 30-second OkHttp ping-frame interval set in connect, which works below the
     * JSON messages.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 30 * 1000;

    /**
     * Package-visible and static, so it is shared by every instance; buildConnectUrl reads it each
     * time it builds a URL, falls back to ApiUrls.wsUrl when it is empty, and setServerEnvironment
     * swaps it.
     */
    static String serverUrl = ApiUrls.wsUrl;

    /**
     * Null until a token reply succeeds; connect and disposeService set it back to null.
     * sendMessage, sendPing, isConnected and the start/stop builders all check it before use.
     */
    private WebSocketClient webSocket;

    /**
     * Set only by the SdkEvents constructor; when the instance came from getInstance it stays null
     * until onMessage fetches it from SJoySdkCore the first time a notice is pending.
     */
    private SdkEvents sdk;

    /**
     * Holds the parsed reply for connect, chat, level_up and role_rename frames only. onMessage
     * clears it at the start of every non-empty frame, so after any other action it is null again.
     */
    private MessageResponse connectResponse;

    /**
     * Last notice that parsed; unlike connectResponse it survives later frames, because the
     * pending-notice step at the end of onMessage reads its data.
     */
    private NotifyMessage notifyMessage;

    /**
     * Both are set from outside through the setters and are called only from the
     * notify_fcm_without_real_name_popup branch, one per platform branch.
     */
    private IdCardListener idCardListener;
    private RealNameListener realNameListener;

    /**
     * connect stores the caller's Activity for dialogs and toasts, and its application context for
     * signing keys, preferences and sending.
     */
    private Context context;
    private Activity activity;
    /**
     * Created lazily on the first minors-limit notice of each branch and then reused, so later
     * notices reshow the same dialog with new tips.
     */
    private PlatformMinorsLimitDialog platformMinorsDialog;
    private MinorsLimitDialog minorsDialog;

    /**
     * Never returns null: when no reply is stored, a freshly built default MessageResponse is
     * returned, and it is not kept.
     */
    public MessageResponse getConnectResponse() {
        if (connectResponse != null) {
            return connectResponse;
        }
        return new MessageResponse();
    }


    /**
     * The one listener given to each WebSocketClient built by connect; every server frame reaches
     * this class through it.
     */
    private ConnectionListener messageListener = new ConnectionListener() {

        // Nothing happens on open; the session counts as live only once a "connect" frame with
        // code 200 arrives.
        @Override
        public void onOpen(Response response) {
        }

        // Parses the frame once, switches on its action, and after the switch hands any pending
        // notice to SdkEvents. A JSONException is printed and still reaches the pending check,
        // while branches that return early skip it.
        @Override
        public void onMessage(String text) {
            // Empty frames are dropped before connectResponse is cleared, so the previous reply
            // stays readable.
            if (TextUtils.isEmpty(text)) return;
            try {
                connectResponse = null;
                JSONObject jObject = new JSONObject(text);
                String action = JsonUtils.getString(jObject, "action");
                // Actions not listed fall to default and do nothing, apart from the pending-notice
                // check after the switch.
                switch (action) {
                    case "connect":
                        connectResponse = parseConnectResponse(text);
                        // Any code other than 200, or a frame that does not parse, leaves the
                        // session with no heartbeat and no start messages.
                        if (connectResponse != null && connectResponse.getCode() == 200) {
                            startHeartbeat();
                            // On the other branch, a platform certification query is started
                            // instead of the ID-card query below.
                            if (!PlatformHelper.isRaStarPlatform(context)) {
                                queryPlatformCertification();
                            }
                            // Asks for the ID-card query only on the platform branch and only
                            // while SdkConfig.idQueryPending is set. The
                            // notify_idcard_authentication handler below clears that flag.
                            if (PlatformHelper.isRaStarPlatform(context) && SdkConfig.idQueryPending) {
                                sendMessage(context, buildStartIdCardQuery(context));
                            }
                            // buildStartDurationMessage returns an empty string unless the socket
                            // is in state 1, and that string is what gets sent then.
                            sendMessage(context, buildStartDurationMessage(context));
                        }
                        break;
                    case "chat":
                        connectResponse = parseConnectResponse(text);
                        if (connectResponse != null && connectResponse.getCode() == 200) {
                            // The msg_id echoed by the server tells ChatDataReporter which queued
                            // report was accepted.
                            ChatDataReporter.onReportSuccess(connectResponse.getMsgId());
                            Logger2.log(LOG_TAG, "chat report success!");
                        }
                        break;
                    // Handled like chat, but the accepted msg_id goes to RoleUpgradeReporter.
                    case "level_up":
                        connectResponse = parseConnectResponse(text);
                        if (connectResponse != null && connectResponse.getCode() == 200) {
                            RoleUpgradeReporter.onReportSuccess(connectResponse.getMsgId());
                            Logger2.log(LOG_TAG, "level_up report success!");
                        }
                        break;
                    // A role rename reply is only logged; no reporter is told.
                    case "role_rename":
                        connectResponse = parseConnectResponse(text);
                        if (connectResponse != null && connectResponse.getCode() == 200) {
                            Logger2.log(LOG_TAG, "role_rename update report success!");
                        }
                        break;
                    case "notify":
                        // On the other branch a notice is dropped with no ack and without reaching
                        // the pending-notice check.
                        if (!PlatformHelper.isRaStarPlatform(context)) {
                            return;
                        }
                        NotifyMessage parsedNotify = parseNotifyMessage(text);
                        // A notice that does not parse returns here with no ack, and the notice
                        // armed earlier stays.
                        if (parsedNotify == null) return;
                        notifyMessage = parsedNotify;
                        // Rebuilds the signed field set from the parsed notice so the signature
                        // can be checked locally. is_browser is turned back into text with "" +
                        // int, so a 1 is signed as "1".
                        HashMap<String, String> reportParams = new HashMap<>();
                        reportParams.put("action", notifyMessage.getAction());
                        reportParams.put("notify_msg_id", notifyMessage.getNotifyMsgId());
                        reportParams.put("tm", notifyMessage.getTm());
                        reportParams.put("title", notifyMessage.getData().getTitle());
                        reportParams.put("content", notifyMessage.getData().getContent());
                        reportParams.put("intro", notifyMessage.getData().getIntro());
                        reportParams.put("dtype", notifyMessage.getData().getDtype());
                        reportParams.put("url", notifyMessage.getData().getUrl());
                        reportParams.put("is_browser", "" + notifyMessage.getData().getIsBrowser());
                        // Same signing helper and app key as the outgoing messages, so a notice
                        // only matches when the server signed exactly these nine fields.
                        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
                        // Only act on notifications whose signature matches
                        if (reportSign.equals(notifyMessage.getSign())) {
                            // dtype "1", "2" and "3" each clear NoticeState, then arm one kind of
                            // notice with pending set and enable its listener flags. Any other
                            // dtype leaves the earlier state untouched.
                            switch (notifyMessage.getData().getDtype()) {
                                case "1":
                                    NoticeState.reset();
                                    NoticeState.browserLink = true;
                                    NoticeState.pending = true;
                                    BrowserLinkListener.enabled = true;
                                    ListenerFlags.browserLink = true;
                                    break;
                                case "2":
                                    NoticeState.reset();
                                    NoticeState.platformLink = true;
                                    NoticeState.pending = true;
                                    PlatformLinkListener.enabled = true;
                                    ListenerFlags.platformLink = true;
                                    break;
                                case "3":
                                    NoticeState.reset();
                                    NoticeState.countdown = true;
                                    NoticeState.pending = true;
                                    CountdownListener.enabled = true;
                                    ListenerFlags.countdown = true;
                                    break;
                            }
                        }
                        // The ack goes out whether or not the signature matched, so the server
                        // stops resending either way.
                        sendMessage(context, buildReceiveNotificationAck(notifyMessage));
                        break;
                    case "notify_fcm_without_real_name_popup":
                        // A frame with no data object returns here: no listener is called and no
                        // ack is sent.
                        JSONObject data = JsonUtils.getJSONObject(jObject, "data");
                        if (data == null) return;
                        if (PlatformHelper.isRaStarPlatform(context)) {
                            Logger2.log(LOG_TAG, "vendor certification confrim state 1");
                            // The isRaStarPlatform branch parses the frame only to get its
                            // notify_msg_id for the ack; the listener receives the raw data
                            // object.
                            CertificationMessage certification = parseCertificationMessage(text);
                            if (certification == null) return;
                            idCardListener.onIdCardResult(data);
                            sendMessage(context, buildFcmPopupAck(certification.getNotifyMsgId()));
                        } else {
                            Logger2.log(LOG_TAG, "vendor certification confrim state 1");
                            // The other branch builds RealNameResult from the whole frame text and
                            // takes the ack id from it.
                            RealNameResult realNameResult = new RealNameResult(text);
                            realNameListener.onRealNameResult(realNameResult);
                            sendMessage(context, buildFcmPopupAck(realNameResult.getNotifyMsgId()));
                        }
                        break;
                    case "notify_minors_limit":
                        MinorsLimitMessage minorsLimit = parseMinorsLimit(text);
                        if (minorsLimit == null) return;
                        // confirm_state 1 shows a dialog and closes the session one second later;
                        // any other value only sends the ack and the session stays open.
                        if (minorsLimit.getData().getConfirmState() == 1) {
                            String tips = minorsLimit.getData().getTips();
                            //弹框提示
                            if (PlatformHelper.isRaStarPlatform(context)) {
                                Logger2.log(LOG_TAG, "vendor minors confrim state 1");
                                // An existing dialog is reshown only if it is hidden; if it is
                                // already showing, its old tips stay and nothing else changes. The
                                // null check below then creates one only on the first notice.
                                if (minorsDialog != null && !minorsDialog.isShowing()) {
                                    minorsDialog.setTips(tips).showAnim(new BounceBottomEnter()).
                                            dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                                }
                                if (minorsDialog == null) {
                                    minorsDialog = new MinorsLimitDialog(activity);
                                    minorsDialog.setTips(tips).showAnim(new BounceBottomEnter()).
                                            dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                                }
                            } else {
                                Logger2.log(LOG_TAG, "platform minors confrim state 1");
                                // Same show-or-create steps as above, using the platform dialog
                                // instead.
                                if (platformMinorsDialog != null && !platformMinorsDialog.isShowing()) {
                                    platformMinorsDialog.setTips(tips).showAnim(new BounceBottomEnter()).
                                            dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                                }
                                if (platformMinorsDialog == null) {
                                    platformMinorsDialog = new PlatformMinorsLimitDialog(activity);
                                    platformMinorsDialog.setTips(tips).showAnim(new BounceBottomEnter()).
                                            dismissAnim(new ZoomOutExit()).dimEnabled(true).show();
                                }
                            }
                            // The ack goes out before the socket is closed one second later. The
                            // handler is shared with the heartbeat, whose runs leave this delayed
                            // close queued.
                            sendMessage(context, buildMinorsLimitAck(minorsLimit));
                            // disposeService is given the Activity here but reads none of its
                            // arguments; it clears the handler and disconnects.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    disposeService(activity);
                                }
                            }, 1000L);
                        } else {
                            // confirm_state other than 1 gets the same ack and no dialog.
                            sendMessage(context, buildMinorsLimitAck(minorsLimit));
                        }
                        break;
                    case "start_record_app_duration":
                        // The start/stop duration and ID-query replies below are only logged when
                        // their code is 200; nothing else reacts to them.
                        if (JsonUtils.getInt(jObject, "code") == 200) {
                            Logger2.log(LOG_TAG, "start_record_app_duration");
                        }
                        break;
                    case "stop_record_app_duration":
                        if (JsonUtils.getInt(jObject, "code") == 200) {
                            Logger2.log(LOG_TAG, "stop_record_app_duration");
                        }
                        break;
                    // text is already known to be non-empty here, because empty frames returned at
                    // the top.
                    case "real_name":
                        if (!TextUtils.isEmpty(text)) {
                            if (JsonUtils.getInt(jObject, "code") == 200) {
                                Logger2.log(LOG_TAG, "real_namereport success!");
                            }
                        }
                        break;
                    case "start_query_idcard_authentication":
                        if (JsonUtils.getInt(jObject, "code") == 200) {
                            Logger2.log(LOG_TAG, "start_query_idcard_authentication");
                        }
                        break;
                    case "stop_query_idcard_authentication":
                        if (JsonUtils.getInt(jObject, "code") == 200) {
                            Logger2.log(LOG_TAG, "stop_query_idcard_authentication");
                        }
                        break;
                    case "notify_idcard_authentication":
                        JSONObject dataObj = JsonUtils.getJSONObject(jObject, "data");
                        // Needs both a data object and a stored context; otherwise it returns with
                        // no ack.
                        if (dataObj == null || context == null) return;

                        JSONObject idCardMessage = new JSONObject(text);
                        String notifyMsgId = JsonUtils.getString(idCardMessage, "notify_msg_id");
                        JsonUtils.getString(idCardMessage, "tm");

                        // id_confirm and age pick one of three outcomes. Any other combination,
                        // such as id_confirm 2 or id_confirm 1 with age 0, changes no state but is
                        // still acked below.
                        int idConfirm = JsonUtils.getInt(dataObj, "id_confirm");

                        int age = JsonUtils.getInt(dataObj, "age");

                        // Verified adult, for example id_confirm 1 and age 20: clears both flags,
                        // hides the verify view and shows the result toast.
                        if (idConfirm == 1 && age >= 18) {
                            SdkConfig.idQueryPending = false;
                            SdkConfig.verifyRequired = false;
                            VerifyManager.getInstance().hide();
                            ToastUtils.showShort(activity, activity.getResources()
                                    .getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_two", activity)));
                        } else if (idConfirm == 1 && age > 0) {
                            SdkConfig.idQueryPending = false;
                            SdkConfig.verifyRequired = false;
                            SdkEvents.refreshVerifyState();
                            VerifyManager.getInstance().hide();
                            ToastUtils.showShort(activity, activity.getResources()
                                    .getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_two", activity)));
                            new OutlineTipsDialog(activity).show();
                        } else if (idConfirm == 3) {
                            // id_confirm 3 reads the name and ID number from the nested
                            // zxb_id_info object and shows them in a ConfirmDialog2 whose confirm
                            // action does nothing.
                            JSONObject infoObj = JsonUtils.getJSONObject(dataObj, "zxb_id_info");
                            String idNumber = JsonUtils.getString(infoObj, "id_number");
                            String realName = JsonUtils.getString(infoObj, "real_name");
                            SdkConfig.idQueryPending = false;
                            SdkConfig.verifyRequired = false;
                            VerifyManager.getInstance().hide();
                            SdkEvents.refreshVerifyState();
                            ToastUtils.showShort(activity, activity.getResources()
                                    .getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_three", activity)));
                            new ConfirmDialog2(activity, true, new ConfirmDialog2.ConfirmListener() {
                                @Override
                                public void onConfirm() {

                                }
                            }).showAnim(new BounceBottomEnter()).dismissAnim(new ZoomOutExit()).showIdInfo(true).
                                    setRealName(realName).setIdNumber(idNumber).dimEnabled(true).show();
                        }
                        // Sent for every id_confirm outcome, including those that matched no
                        // branch.
                        sendMessage(context, buildIdCardAck(notifyMsgId));
                        break;
                    case "notify_day_span":
                        JSONObject jObjDaySpan = new JSONObject(text);
                        String daySpanMsgId = JsonUtils.getString(jObjDaySpan, "notify_msg_id");
                        // Without a notify_msg_id or a context it returns here, with no tracking,
                        // no ack and no pending-notice check.
                        if (!TextUtils.isEmpty(daySpanMsgId) && context != null) {
                            TrackReporter.initDevice(context);
                            TrackReporter.trackDaySpan(SdkConfig.uid, SdkConfig.userName, "ext");
                            sendMessage(context, buildDaySpanAck(daySpanMsgId));
                        } else {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs after every frame that reaches this point, not only notify frames, so a
            // notice armed earlier is handed over again on later frames while NoticeState.pending
            // stays set.
            if (NoticeState.pending) {
                if (sdk == null) {
                    sdk = SJoySdkCore.getInstance().getSdkEvents();
                }
                sdk.handleNotice(activity, notifyMessage.getData());
            }

        }

        @Override
        public void onMessage(ByteString byteString) {
            Logger2.log(LOG_TAG, "onMessage --> bytes --> " + byteString.toString());
        }

        // The session is torn down as soon as the close handshake starts, which also clears the
        // heartbeat and any queued delayed close.
        @Override
        public void onClosing(int code, String reason) {
            Logger2.log(LOG_TAG, "onClosing --> code --> " + code + " reason --> " + reason);
            disposeService(context);
        }

        @Override
        public void onClosed(int code, String reason) {
            Logger2.log(LOG_TAG, "onClose --> code --> " + code + " reason --> " + reason);
        }

        // Failures are only logged; the heartbeat keeps running until one of its pings fails to
        // send.
        @Override
        public void onFailure(Throwable t, Response response) {
            Logger2.log(LOG_TAG, "onFailure --> throwable --> " + t.toString());
        }

        // Reconnect attempts are only logged; heartbeat and start messages resume only when a new
        // connect reply with code 200 arrives.
        @Override
        public void onReconnect() {
            Logger2.log(LOG_TAG, "onReconnect --> do");
        }
    };

    private OnLineManager() {
    }


    /**
     * Only this constructor passes SdkEvents to MessageDispatcher; the no-argument one leaves both
     * unset.
     */
    private OnLineManager(SdkEvents sdk) {
        this.sdk = sdk;
        MessageDispatcher.getInstance().setSdkEvents(this.sdk);
    }

    public static OnLineManager instance;

    /**
     * Checks, then locks and checks again, so concurrent first callers build only one instance.
     * That instance has no SdkEvents.
     */
    public static OnLineManager getInstance() {
        if (instance == null) {
            synchronized (OnLineManager.class) {
                if (instance == null) {
                    instance = new OnLineManager();
                }
            }
        }
        return instance;
    }

    /**
     * If another caller already created the instance, it is returned as is and the given SdkEvents
     * is ignored.
     */
    private static OnLineManager createInstance(SdkEvents sdk) {
        synchronized (OnLineManager.class) {
            if (instance == null) {
                instance = new OnLineManager(sdk);
            }
            return instance;
        }
    }

    /**
     * Reads the field without locking and locks only through createInstance when it is still null.
     */
    public static OnLineManager getOrCreate(SdkEvents sdk) {
        OnLineManager onLineManager = instance;
        if (onLineManager == null) {
            onLineManager = createInstance(sdk);
        }
        return onLineManager;
    }


    /**
     * Synchronized, so overlapping calls run one after the other up to the token request; the
     * socket itself is built later in the callback. Empty or null params return before anything
     * changes.
     */
    public synchronized void connect(Context context, final HashMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        String roleId = params.get("roleId");
        String roleName = params.get("roleName");
        String roleLevel = params.get("roleLevel");
        String serverId = params.get("serverId");
        String serverName = params.get("serverName");
        // All five role fields must be non-empty; if serverName is missing, for example, it logs
        // and returns with any existing socket left as it was.
        if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(roleName) || TextUtils.isEmpty(roleLevel) ||
                TextUtils.isEmpty(serverId) || TextUtils.isEmpty(serverName)) {
            Log.d("OnLineManager", "websocket start fail.because roleInfo is not complete.");
            return;
        }

        // The caller's context must be an Activity, or this cast throws ClassCastException before
        // any state changes.
        activity = (Activity) context;
        this.context = context.getApplicationContext();

        // The old session is closed before the token request, so during the fetch no frames from
        // it reach messageListener.
        if (webSocket != null) {
            webSocket.disconnect();
            webSocket = null;
        }
        TokenApi.fetchToken(context, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    // Only a 200 reply builds a socket; any other code, like onFailure, leaves no
                    // socket at all.
                    if (response.code == 200) {
                        String token = "";
                        JSONObject jObject;
                        jObject = new JSONObject(response.data);
                        token = JsonUtils.getString(jObject, "token");
                        // The token is part of the signed connect URL, so the URL can only be
                        // built once the token arrives. A socket opened for an earlier reply is
                        // closed first.
                        if (webSocket != null) {
                            webSocket.disconnect();
                        }
                        // Each session gets a new OkHttpClient with 30-second pings and retry on
                        // connection failure, and the client is set to reconnect on its own.
                        webSocket = new WebSocketClient.Builder(context)
                                .setClient(new OkHttpClient().newBuilder()
                                        .pingInterval(30, TimeUnit.SECONDS)
                                        .retryOnConnectionFailure(true)
                                        .build())
                                .setUrl(buildConnectUrl(context, params, token))
                                .setAutoReconnect(true)
                                .build();
                        Logger2.log(LOG_TAG, params.toString());
                        // The listener is attached before connect so the first frames already
                        // reach messageListener.
                        webSocket.setListener(messageListener);
                        webSocket.connect();
                    }
                } catch (Throwable throwable) {
                    // Any exception from parsing or building is rethrown unchecked out of the HTTP
                    // callback instead of being swallowed.
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public void onFailure(int code, String msg) {

            }

            // Rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });

    }

    /**
     * Removes every callback on the shared handler, heartbeat ticks and the delayed close alike,
     * then disconnects. A second call only clears the handler again.
     */
    public void disposeService(Context context) {
        Logger2.log(LOG_TAG, "disposeOnLineService--->close online");
        handler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            webSocket.disconnect();
            webSocket = null;
        }
    }


    /**
     * Returns false and sends nothing when no socket exists; both outcomes are logged with the
     * full message text.
     */
    public boolean sendMessage(Context context, String messageInfo) {
        boolean sendStatus = false;
        if (webSocket != null) {
            sendStatus = webSocket.sendText(messageInfo);
        }
        Logger2.log(LOG_TAG, "senMsg --> sendStatus --> " + sendStatus + " msg --> " + messageInfo);
        return sendStatus;
    }

    public static final String PING_MSG_TYPE_1 = "{\"action\":\"ping\",\"type\":\"1\"}";
    public static final String PING_MSG_TYPE_2 = "{\"action\":\"ping\",\"type\":\"2\"}";
    /**
     * Not final, so other code may reassign it; sendPing reads the current value on every call.
     */
    public static String PING_MSG = "{\"action\":\"ping\"}";

    /**
     * The success flag it returns is what decides in heartbeatRunnable whether the next tick is
     * scheduled.
     */
    public boolean sendPing() {
        boolean sendStatus = false;
        if (webSocket != null) {
            sendStatus = webSocket.sendText(PING_MSG);
        }
        Logger2.log(LOG_TAG, "senMsg --> sendStatus --> " + sendStatus + " msg --> " + PING_MSG);
        return sendStatus;
    }


    /**
     * Runs on the main looper and is shared by the heartbeat and the delayed close after a
     * minors-limit notice.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each run sends one ping and schedules the next only on success. Removing queued ticks before
     * re-posting keeps at most one tick queued; other callbacks, such as a delayed close, stay.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.log(LOG_TAG, "心跳监测" + PING_MSG);
            boolean isSuccess = sendPing();
            try {
                if (!isSuccess) { //发送消息失败，就断开连接
                    if (webSocket != null) {
                        // State -1 makes isConnected false and makes the start/stop builders
                        // return empty strings until a new session is built.
                        webSocket.setState(-1);
                    }
                    // Clears all callbacks, so a delayed close queued by the minors-limit branch
                    // is dropped as well.
                    handler.removeCallbacksAndMessages(null);
                } else {
                    handler.removeCallbacks(heartbeatRunnable);
                    handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Any error while rescheduling stops the heartbeat and drops all other queued
                // callbacks too.
                handler.removeCallbacksAndMessages(null);
            }
        }
    };


    /**
     * Posts only the first tick, 30 seconds out, and only while the socket is in state 1. If a
     * second connect reply posts another tick, the first run removes it when it reschedules,
     * leaving one.
     */
    private void startHeartbeat() {
        if (webSocket != null && webSocket.getState() == 1) {
            Logger2.log(LOG_TAG, "启动心跳");
            handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        }
    }


    /**
     * The top-level fields are optional, but a missing "data" key throws and the method returns
     * null.
     */
    private NotifyMessage parseNotifyMessage(String message) {
        try {
            NotifyMessage notifyMessage = new NotifyMessage();
            JSONObject jObject = new JSONObject(message);
            if (jObject.has("action")) {
                notifyMessage.setAction(jObject.getString("action"));
            }
            if (jObject.has("notify_msg_id")) {
                notifyMessage.setNotifyMsgId(jObject.getString("notify_msg_id"));
            }
            if (jObject.has("tm")) {
                notifyMessage.setTm(jObject.getString("tm"));
            }
            if (jObject.has("sign")) {
                notifyMessage.setSign(jObject.getString("sign"));
            }

            NotifyMessage.Data data = new NotifyMessage.Data();

            // org.json's getString gives the text of a nested object as well as of a plain string,
            // so data sent either as an object or as a JSON string is parsed here.
            JSONObject object = new JSONObject(jObject.getString("data"));
            if (object.has("title")) {
                data.setTitle(object.getString("title"));
            }
            if (object.has("content")) {
                data.setContent(object.getString("content"));
            }
            if (object.has("intro")) {
                data.setIntro(object.getString("intro"));
            }
            if (object.has("dtype")) {
                data.setDtype(object.getString("dtype"));
            }
            if (object.has("url")) {
                data.setUrl(object.getString("url"));
            }
            if (object.has("is_browser")) {
                // A non-numeric is_browser throws, and the whole notice is rejected as a format
                // error.
                data.setIsBrowser(object.getInt("is_browser"));
            }
            notifyMessage.setData(data);
            return notifyMessage;
        } catch (JSONException e) {
            // Format errors are logged and reported against ApiUrls.wsUrl, even when serverUrl
            // points elsewhere.
            Logger2.log(LOG_TAG, "onMessage --> data -->解析出错 " + e.toString());
            TrackReporter.trackSdkResponseFormatError(context, ApiUrls.wsUrl);
            return null;
        }
    }

    /**
     * Keys that are missing are skipped, leaving MessageResponse's defaults. Text that is not a
     * JSON object is logged, tracked and turned into null.
     */
    private MessageResponse parseConnectResponse(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }

        try {
            MessageResponse connectResponse = new MessageResponse();
            JSONObject jObject = new JSONObject(message);
            if (jObject.has("code")) {
                connectResponse.setCode(jObject.getInt("code"));
            }
            if (jObject.has("action")) {
                connectResponse.setAction(jObject.getString("action"));
            }
            if (jObject.has("msg")) {
                connectResponse.setMsg(jObject.getString("msg"));
            }
            if (jObject.has("msg_id")) {
                connectResponse.setMsgId(jObject.getString("msg_id"));
            }
            return connectResponse;
        } catch (JSONException e) {
            Logger2.log(LOG_TAG, "解析出错:" + e.toString());
            TrackReporter.trackSdkResponseFormatError(context, ApiUrls.wsUrl);
            return null;
        }


    }


    /**
     * Called from the non-isRaStarPlatform branch of the fcm popup notice with the whole parsed
     * frame.
     */
    public interface RealNameListener {
        void onRealNameResult(RealNameResult realNameBean);
    }

    /**
     * Called from the isRaStarPlatform branch of the fcm popup notice with the raw "data" object.
     */
    public interface IdCardListener {
        void onIdCardResult(JSONObject data);
    }

    public void setRealNameListener(RealNameListener realNameListener) {
        this.realNameListener = realNameListener;
    }

    public void setIdCardListener(IdCardListener idCardListener) {
        this.idCardListener = idCardListener;
    }


    /**
     * Fields go through JsonUtils rather than has() checks. Null is returned only when the text is
     * not a JSON object.
     */
    private CertificationMessage parseCertificationMessage(String content) {
        try {
            CertificationMessage model = new CertificationMessage();
            JSONObject jsonObject = new JSONObject(content);
            model.setAction(JsonUtils.getString(jsonObject, "action"));
            model.setNotifyMsgId(JsonUtils.getString(jsonObject, "notify_msg_id"));
            model.setSign(JsonUtils.getString(jsonObject, "sign"));
            model.setTm(JsonUtils.getString(jsonObject, "tm"));
            CertificationMessage.Data data = new CertificationMessage.Data();
            JSONObject object = JsonUtils.getJSONObject(jsonObject, "data");
            data.setConfirmState(JsonUtils.getInt(object, "confirm_state"));
            data.setState(JsonUtils.getInt(object, "state"));
            data.setVerifyType(JsonUtils.getInt(object, "verify_type"));
            model.setData(data);
            return model;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same shape as parseCertificationMessage; confirm_state and tips are the only data fields
     * read, and onMessage uses both.
     */
    private MinorsLimitMessage parseMinorsLimit(String content) {
        try {
            MinorsLimitMessage model = new MinorsLimitMessage();
            JSONObject jsonObject = new JSONObject(content);
            model.setAction(JsonUtils.getString(jsonObject, "action"));
            model.setNotifyMsgId(JsonUtils.getString(jsonObject, "notify_msg_id"));
            model.setSign(JsonUtils.getString(jsonObject, "sign"));
            model.setTm(JsonUtils.getString(jsonObject, "tm"));
            MinorsLimitMessage.Data data = new MinorsLimitMessage.Data();
            JSONObject object = JsonUtils.getJSONObject(jsonObject, "data");
            data.setConfirmState(JsonUtils.getInt(object, "confirm_state"));
            data.setTips(JsonUtils.getString(object, "tips"));
            model.setData(data);
            return model;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Changes the static serverUrl for every later buildConnectUrl call; a session that is already
     * open keeps its URL.
     */
    public void setServerEnvironment(Context context, boolean isRelease) {
        if (isRelease) {
            serverUrl = ApiUrls.wsUrl;
        } else {
            serverUrl = "ws://sdk-ws.example:7373";
        }
    }

    /**
     * Collects the connect fields, signs them with the app key and appends them, sign included, as
     * an encoded query to the server URL. The sign is added after it is computed, so it is not
     * part of its own input.
     */
    public String buildConnectUrl(Context context, HashMap<String, String> params, String token) {
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("cch_id", AccountPrefs.getChannelId(context));
        reportParams.put("app_id", AccountPrefs.getAppId(context));
        reportParams.put("md_id", AccountPrefs.getMdId(context));
        reportParams.put("action", "connect");
        reportParams.put("sdk_ver", AccountPrefs.getSdkVersion(context));
        reportParams.put("game_ver", AppUtils.getAppVersionName(context));
        reportParams.put("device_id", DeviceIdCache.getInstance().getDeviceId(context));
        reportParams.put("os", "android");
        reportParams.put("server_id", params.get("serverId"));
        reportParams.put("role_id", params.get("roleId"));
        reportParams.put("role_level", params.get("roleLevel"));
        // Seconds since the epoch, by integer division: 12,345,678 ms becomes "12345".
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        reportParams.put("version", "2.0");
        reportParams.put("role_name", params.get("roleName"));
        reportParams.put("server_name", params.get("serverName"));
        reportParams.put("token", token);

        // SdkConfig.accessToken wins; the stored preference is used only when that is empty. If
        // both are empty, the key is left out.
        if (!TextUtils.isEmpty(SdkConfig.accessToken)) {
            reportParams.put("access_token", SdkConfig.accessToken);
        }
        if (TextUtils.isEmpty(SdkConfig.accessToken) && !TextUtils.isEmpty(AccountPrefs.getAccessToken(context))) {
            reportParams.put("access_token", AccountPrefs.getAccessToken(context));
        }
        // Optional fields are added only when non-empty, so they enter the signature only when
        // they are present.
        if (!TextUtils.isEmpty(AccountPrefs.getOaid(context))) {
            reportParams.put("oaid", AccountPrefs.getOaid(context));
        }
        if (!TextUtils.isEmpty(SdkConfig.bindInfo)) {
            reportParams.put("bind_info", SdkConfig.bindInfo);
        }
        if (!TextUtils.isEmpty(DeviceUtils.getAndroidID(context))) {
            reportParams.put("android_id", DeviceUtils.getAndroidID(context));
        }
        if (!TextUtils.isEmpty(DeviceIdCache.getInstance().getImei(context))) {
            reportParams.put("imei", DeviceIdCache.getInstance().getImei(context));
        }

        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        reportParams.put("sign", reportSign);
        return RequestParams.appendEncodedQuery(TextUtils.isEmpty(serverUrl) ? ApiUrls.wsUrl : serverUrl, reportParams);
    }


    /**
     * The signature covers action, tm, msg_id, code, notify_msg_id, receive_timestamp, dtype and
     * msg, but only action, msg_id, tm and sign sit at the top level; the rest are sent inside
     * "data".
     */
    private String buildReceiveNotificationAck(NotifyMessage notifyMessage) {
        String ack = System.currentTimeMillis() / 1000 + "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "receive_notification");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        reportParams.put("msg_id", "receive_notification" + (System.currentTimeMillis() / 1000));
        reportParams.put("code", "200");
        reportParams.put("notify_msg_id", notifyMessage.getNotifyMsgId());
        reportParams.put("receive_timestamp", ack);
        reportParams.put("dtype", notifyMessage.getData().getDtype());
        reportParams.put("msg", "处理成功");
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        JSONObject data = new JSONObject();
        try {
            data.put("code", "200");
            data.put("notify_msg_id", notifyMessage.getNotifyMsgId());
            data.put("receive_timestamp", ack);
            data.put("msg", "处理成功");
            data.put("dtype", notifyMessage.getData().getDtype());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "receive_notification");
            messageObj.put("msg_id", reportParams.get("msg_id"));
            messageObj.put("tm", reportParams.get("tm"));
            messageObj.put("data", data);
            messageObj.put("sign", reportSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObj.toString();
    }

    /**
     * Public; the caller sends the result. It takes one timestamp for msg_id, tm and
     * real_name_timestamp, so all three agree, and it signs with the key from the given context,
     * not the stored one.
     */
    public String buildRealNameMessage(String age, Context context) {
        String time = System.currentTimeMillis() / 1000 + "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "real_name");
        reportParams.put("msg_id", "real_name" + time);
        reportParams.put("tm", time);
        reportParams.put("age", age);
        reportParams.put("real_name_timestamp", time);

        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        JSONObject data = new JSONObject();
        try {
            data.put("age", age);
            data.put("real_name_timestamp", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "real_name");
            messageObj.put("msg_id", "real_name" + time);
            messageObj.put("tm", time);
            messageObj.put("data", data);
            messageObj.put("sign", reportSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObj.toString();
    }

    /**
     * Only action, tm and msg_id are signed here; the data fields, notify_msg_id included, go out
     * unsigned. The minors-limit, ID-card and day-span acks are built the same way.
     */
    private String buildFcmPopupAck(String notifyMsgId) {
        String ack = System.currentTimeMillis() / 1000 + "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "receive_fcm_without_real_name_popup");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        reportParams.put("msg_id", "receive_fcm_without_real_name_popup" + (System.currentTimeMillis() / 1000));
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        JSONObject data = new JSONObject();
        try {
            data.put("code", "200");
            data.put("notify_msg_id", notifyMsgId);
            data.put("receive_timestamp", ack);
            data.put("msg", "处理成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "receive_fcm_without_real_name_popup");
            messageObj.put("msg_id", reportParams.get("msg_id"));
            messageObj.put("tm", reportParams.get("tm"));
            messageObj.put("data", data);
            messageObj.put("sign", reportSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObj.toString();
    }

    /**
     * Same layout as buildFcmPopupAck, using the receive_fcm_minors_limit action and the notice's
     * own notify_msg_id.
     */
    private String buildMinorsLimitAck(MinorsLimitMessage minorsLimit) {
        String ack = System.currentTimeMillis() / 1000 + "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "receive_fcm_minors_limit");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        reportParams.put("msg_id", "receive_fcm_minors_limit" + (System.currentTimeMillis() / 1000));
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        JSONObject data = new JSONObject();
        try {
            data.put("code", "200");
            data.put("notify_msg_id", minorsLimit.getNotifyMsgId());
            data.put("receive_timestamp", ack);
            data.put("msg", "处理成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "receive_fcm_minors_limit");
            messageObj.put("msg_id", reportParams.get("msg_id"));
            messageObj.put("tm", reportParams.get("tm"));
            messageObj.put("data", data);
            messageObj.put("sign", reportSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObj.toString();
    }

    /**
     * Same layout again under receive_idcard_authentication; onMessage sends it after every
     * ID-card notice.
     */
    private String buildIdCardAck(String notifyMsgId) {
        String ack = System.currentTimeMillis() / 1000 + "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "receive_idcard_authentication");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        reportParams.put("msg_id", "receive_idcard_authentication" + (System.currentTimeMillis() / 1000));
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        JSONObject data = new JSONObject();
        try {
            data.put("code", "200");
            data.put("notify_msg_id", notifyMsgId);
            data.put("receive_timestamp", ack);
            data.put("msg", "处理成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "receive_idcard_authentication");
            messageObj.put("msg_id", reportParams.get("msg_id"));
            messageObj.put("tm", reportParams.get("tm"));
            messageObj.put("data", data);
            messageObj.put("sign", reportSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObj.toString();
    }

    /**
     * Returns an empty string unless a socket exists in state 1; otherwise a flat JSON object with
     * action, tm and the sign over those two.
     */
    public String buildStartDurationMessage(Context context) {
        if (webSocket == null) return "";
        if (webSocket.getState() != 1) return "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "start_record_app_duration");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        reportParams.put("sign", reportSign);
        return DeviceUtils2.toJson(reportParams);
    }

    /**
     * Public counterpart of the start message, built the same way and gated by the same state
     * check; nothing in this class sends it.
     */
    public String buildStopDurationMessage(Context context) {
        if (webSocket == null) return "";
        if (webSocket.getState() != 1) return "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "stop_record_app_duration");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        reportParams.put("sign", reportSign);
        return DeviceUtils2.toJson(reportParams);
    }


    /**
     * Sent by onMessage after a successful connect, only on the isRaStarPlatform branch.
     */
    public String buildStartIdCardQuery(Context context) {

        if (webSocket == null) return "";
        if (webSocket.getState() != 1) return "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "start_query_idcard_authentication");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        reportParams.put("sign", reportSign);
        return DeviceUtils2.toJson(reportParams);

    }

    /**
     * Same flat signed layout with the stop action; nothing in this class sends it.
     */
    public String buildStopIdCardQuery(Context context) {
        if (webSocket == null) return "";
        if (webSocket.getState() != 1) return "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "stop_query_idcard_authentication");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        reportParams.put("sign", reportSign);
        return DeviceUtils2.toJson(reportParams);
    }

    /**
     * Signs action, tm and msg_id only and sends the notice id and timestamp inside data, like the
     * other acks.
     */
    private String buildDaySpanAck(String notifyMsgId) {
        String ack = System.currentTimeMillis() / 1000 + "";
        HashMap<String, String> reportParams = new HashMap<>();
        reportParams.put("action", "receive_day_span");
        reportParams.put("tm", System.currentTimeMillis() / 1000 + "");
        reportParams.put("msg_id", "receive_day_span" + (System.currentTimeMillis() / 1000));
        String reportSign = RequestParams.computeSign(reportParams, AccountPrefs.getAppKey(context));
        JSONObject data = new JSONObject();
        try {
            data.put("code", "200");
            data.put("notify_msg_id", notifyMsgId);
            data.put("receive_timestamp", ack);
            data.put("msg", "处理成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "receive_day_span");
            messageObj.put("msg_id", reportParams.get("msg_id"));
            messageObj.put("tm", reportParams.get("tm"));
            messageObj.put("data", data);
            messageObj.put("sign", reportSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObj.toString();
    }


    /**
     * Used on the non-isRaStarPlatform branch after connect. Neither callback changes any state of
     * this class.
     */
    private void queryPlatformCertification() {
        queryCertification(new RSResultCallback() {
            @Override
            public void onSuccess(Bundle data) {
                data.getInt("rs_verify_code");
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    /**
     * A NoSuchMethodError from the platform adapter is caught and printed, so a platform object
     * without this method does not stop message handling.
     */
    private void queryCertification(RSResultCallback callback) {
        try {
            PlatformAdapter.mPlatform.mGetPlatformCertificationInfo(callback);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while a socket exists and reports state 1; a failed heartbeat ping sets state -1,
     * so this turns false even before disposeService runs.
     */
    public boolean isConnected() {
        if (webSocket == null) {
            return false;
        }
        return webSocket.getState() == 1;
    }

}
