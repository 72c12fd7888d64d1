/*
 * Keeps a single WebSocket connection open through OkHttp and rebuilds it after failures. connect
 * leads to tryConnect, which checks the network and the state and then calls openSocket; the
 * socketListener there sets state 1 when the socket opens. A failure calls scheduleReconnect,
 * which posts reconnectTask on the main thread after a growing delay; that task fetches a fresh
 * token, rebuilds the signed URL in buildUrl and calls tryConnect again. The socket, client,
 * state, request, flags and listener are static and shared by every caller, while the timing
 * counters live on the instance. Listener callbacks are delivered on the main thread, and
 * disconnect marks the close as user-made so no retry follows.
 */
package com.dalterio.module.online;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.device.DeviceIdCache;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.online.api.TokenApi;
import com.dalterio.open.common.AppUtils;
import com.dalterio.open.common.DeviceUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class WebSocketClient implements SocketConnection {

    /**
     * Set by getInstance; reading it directly gives null until the first Builder has been used.
     */
    public static WebSocketClient instance;

    /**
     * This is the floor for the retry delay once the quick retries are used up; longDelayMs is the
     * later, longer step.
     */
    private static final int shortDelayMs = 5 * 1000;
    private static final int longDelayMs = 10 * 1000;

    /**
     * 快速尝试间隔 15 秒，超出时间切换为慢速尝试
     */
    private static final long burstWindowMs = 15 * 1000;
    /**
     * This span is measured from burstStartTime; during it, retries from the eleventh on wait
     * longDelayMs.
     */
    private static final long longWindowMs = 50 * 1000;

    private static WebSocket socket;
    private static OkHttpClient client;
    private static boolean autoReconnect;
    // -1 closed, 0 connecting, 1 open, 2 waiting to reconnect
    private static int state = -1;
    /**
     * Set by disconnect and cleared by connect; scheduleReconnect reads it to stop retrying.
     */
    private static boolean closedByUser;
    private static Request request;

    /**
     * Taken when retryCount is 0, so it marks the first failure of the current run of retries.
     */
    private long firstFailureTime = 0;

    /**
     * Taken when retryCount reaches 5, which is the first retry with the raised delay.
     */
    private long burstStartTime = 0;

    /**
     * Counts the retries scheduled so far; only closeSocket resets it, so a successful open leaves
     * it unchanged.
     */
    private int retryCount = 0;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through handler, and the listener learns of the attempt
            // before the token is requested.
            if (listener != null) {
                listener.onReconnect();
            }
            // At most five token fetches are made per reconnect; the new connection is tried only
            // from a fetch's success path.
            requestToken(context, 5);
        }
    };

    private static ConnectionListener listener;

    private Lock lock;

    private WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(final WebSocket webSocket, final Response response) {
            // Kept so that sendMessage and closeSocket act on the socket OkHttp actually opened.
            socket = webSocket;
            setState(1);
            // Cancels any reconnect still posted, so an open socket is not replaced by a later
            // attempt.
            onOpened();
            if (listener != null) {
                // OkHttp calls this listener on its own threads, so the call is posted to the main
                // thread; when already on it, the call runs directly.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOpen(response);
                        }
                    });
                } else {
                    listener.onOpen(response);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            if (listener != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessage(text);
                        }
                    });
                } else {
                    listener.onMessage(text);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            if (listener != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessage(bytes);
                        }
                    });
                } else {
                    listener.onMessage(bytes);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, final int code, final String reason) {
            if (listener != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClosing(code, reason);
                        }
                    });
                } else {
                    listener.onClosing(code, reason);
                }
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, final String reason) {
            if (listener != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClosed(code, reason);
                        }
                    });
                } else {
                    listener.onClosed(code, reason);
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable throwable, final Response response) {
            // The retry is scheduled before the listener hears of the failure, so by then the
            // state is already 2, or -1 when retries are off.
            scheduleReconnect();
            if (listener != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(throwable, response);
                        }
                    });
                } else {
                    listener.onFailure(throwable, response);
                }
            }
        }
    };
    /**
     * Holds the delay in milliseconds for the next retry; scheduleReconnect raises it and
     * closeSocket sets it back to 0.
     */
    private long currentDelay = 0;
    private Context context;
    private String url;

    /**
     * Client and auto-reconnect come from the first Builder only; getInstance takes each later
     * Builder's url.
     */
    private WebSocketClient(Builder builder) {
        this.context = builder.context;
        this.url = builder.url;
        client = builder.client;
        autoReconnect = builder.autoReconnect;
        lock = new ReentrantLock();
    }

    /**
     * attemptsLeft is the number of attempts left. A failure retries at once, with no delay.
     */
    private void requestToken(final Context context, final int attemptsLeft) {
        // Example: starting from 5, failures call this with 4, 3, 2, 1 and then 0, which returns.
        // So at most five fetches run, and nothing further is scheduled from here.
        if (attemptsLeft <= 0) return;
        TokenApi.fetchToken(context, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    // A reply other than 200 ends this attempt without a retry.
                    if (response.code == 200) {
                        JSONObject object = new JSONObject(response.body);
                        String token = JsonUtils.getString(object, "token");
                        // The URL is rebuilt with the new token before connecting, replacing any
                        // URL set through the Builder.
                        url = buildUrl(context, token);
                        tryConnect();
                    }
                } catch (Throwable throwable) {
                    // A parse error is rethrown unchecked from the callback rather than turned
                    // into a retry.
                    throw rethrow(throwable);
                }
            }

            @Override
            public void onFailure(int code, String error) {
                requestToken(context, attemptsLeft - 1);
            }

            // rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Collects account, role and device fields, adds a signature over them, and appends all of it
     * as an encoded query to the socket base URL.
     */
    private String buildUrl(Context context, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cch_id", AccountPrefs.getChannelId(context));
        params.put("app_id", AccountPrefs.getAppId(context));
        params.put("md_id", AccountPrefs.getMdId(context));
        params.put("action", "connect");
        params.put("sdk_ver", AccountPrefs.getSdkVersion(context));
        params.put("game_ver", AppUtils.getAppVersionName(context));
        params.put("device_id", DeviceIdCache.getInstance().getDeviceId(context));
        params.put("os", "android");
        params.put("server_id", AccountPrefs.getServerId(context));
        params.put("role_id", AccountPrefs.getRoleId(context));
        params.put("role_level", AccountPrefs.getRoleLevel(context));
        // Seconds rather than milliseconds: for example, 12345 ms gives "12".
        params.put("tm", "" + System.currentTimeMillis() / 1000);
        params.put("version", "2.0");
        params.put("role_name", AccountPrefs.getRoleName(context));
        params.put("server_name", AccountPrefs.getServerName(context));
        params.put("token", token);

        // The in-memory access token wins. The stored one is used only when the in-memory one is
        // empty, and neither is sent when both are empty.
        if (!TextUtils.isEmpty(SdkConfig.accessToken)) {
            params.put("access_token", SdkConfig.accessToken);
        }
        if (TextUtils.isEmpty(SdkConfig.accessToken) && !TextUtils.isEmpty(AccountPrefs.getAccessToken(context))) {
            params.put("access_token", AccountPrefs.getAccessToken(context));
        }
        // Optional fields are added only when non-empty, so an absent value leaves its key out of
        // both the query and the signature.
        if (!TextUtils.isEmpty(AccountPrefs.getOaid(context))) {
            params.put("oaid", AccountPrefs.getOaid(context));
        }
        if (!TextUtils.isEmpty(SdkConfig.bindInfo)) {
            params.put("bind_info", SdkConfig.bindInfo);
        }
        if (!TextUtils.isEmpty(DeviceUtils.getAndroidID(context))) {
            params.put("android_id", DeviceUtils.getAndroidID(context));
        }
        if (!TextUtils.isEmpty(DeviceIdCache.getInstance().getImei(context))) {
            params.put("imei", DeviceIdCache.getInstance().getImei(context));
        }

        String signKey = AccountPrefs.getSignKey(context);
        // The signature covers every parameter above and is computed before sign itself is added,
        // so sign is not part of its own input.
        String sign = RequestParams.computeSign(params, signKey);
        params.put("sign", sign);

        // OnLineManager.serverUrl replaces the default ApiUrls.wsUrl whenever it is non-empty.
        return RequestParams.appendEncodedQuery(TextUtils.isEmpty(OnLineManager.serverUrl) ? ApiUrls.wsUrl : OnLineManager.serverUrl, params);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static WebSocketClient getInstance(Builder builder) {
        if (instance == null) {
            synchronized (WebSocketClient.class) {
                if (instance == null) {
                    instance = new WebSocketClient(builder);
                }
            }
        }
        instance.url = builder.url;
        return instance;
    }

    @Override
    public WebSocket getSocket() {
        return socket;
    }

    @Override
    public void connect() {
        // Clearing the flag lets failures after this call schedule retries again.
        closedByUser = false;
        tryConnect();
    }

    /**
     * Synchronized like scheduleReconnect and the state accessors, so the state check and the move
     * to 0 happen as one step.
     */
    private synchronized void tryConnect() {
        // With no network the state is set to closed and a retry is scheduled, which moves the
        // state to 2 unless retries are off.
        if (!isNetworkAvailable(context)) {
            setState(-1);
            scheduleReconnect();
            return;
        }
        int currentState = getState();
        // States 0 and 1 mean a socket is being opened or is already open, so a second one is not
        // started; states -1 and 2 go on.
        if (currentState == 0 || currentState == 1) {
            return;
        }
        setState(0);
        openSocket();
    }

    public synchronized void openSocket() {
        if (client == null) {
            // A default client is made only when the Builder gave none, and it is kept in the
            // static field for later calls.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        }
        request = new Request.Builder().url(url).build();
        // cancelAll stops every queued and running call on this client's dispatcher, including any
        // earlier socket attempt, before the new one starts.
        client.dispatcher().cancelAll();
        try {
            lock.lockInterruptibly();
            try {
                // newWebSocket returns at once; the outcome arrives later in socketListener.
                client.newWebSocket(request, socketListener);
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
        }

    }

    private void onOpened() {
        cancelReconnect();
    }

    @Override
    public void disconnect() {
        closedByUser = true;
        closeSocket();
    }

    private void closeSocket() {
        // Only a fully closed state returns early; in state 2 the pending retry is still cancelled
        // below.
        if (state == -1) {
            return;
        }
        cancelReconnect();
        // Resetting the counters makes the next run of failures start again from the quick retries
        // with no delay.
        retryCount = 0;
        currentDelay = 0;
        if (client != null) {
            client.dispatcher().cancelAll();
        }
        if (socket != null) {
            // close returns false when the socket is already closing or closed. In that case the
            // listener is told directly with code 1001, on the caller's thread rather than through
            // handler.
            if (!socket.close(1000, "normal close")) {
                if (listener != null) {
                    listener.onClosed(1001, "abnormal close");
                }
            }
            socket = null;
        }
        // The state is set to closed whether or not a socket existed.
        setState(-1);
    }

    public void setListener(ConnectionListener listener) {
        // The listener is static, so setting it replaces the one the shared instance uses
        // everywhere.
        WebSocketClient.listener = listener;
    }

    @Override
    public synchronized boolean isConnected() {
        // True only in state 1, which the open callback sets when OkHttp reports the socket open.
        return state == 1;
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    @Override
    public synchronized void setState(int state) {
        WebSocketClient.state = state;
    }

    @Override
    public boolean sendText(final String message) {
        return sendMessage(message);
    }

    @Override
    public boolean sendBytes(final ByteString message) {
        return sendMessage(message);
    }

    /**
     * With retryCount counted from 0, the first five retries within 15 s of the first failure use
     * currentDelay (0 ms at first). From the sixth, or once 15 s have passed, the delay is at least
     * 5 s. From the eleventh, it is 10 s if within 50 s of the burst start. The delay is never
     * lowered until closeSocket.
     */
    private synchronized void scheduleReconnect() {
        // A user disconnect or disabled auto-reconnect stops all retries and leaves the state
        // closed.
        if (!autoReconnect | closedByUser) {
            setState(-1);
            return;
        }
        setState(2);
        // Only the first retry of a run records its start time; later retries measure from it.
        if (retryCount == 0) {
            firstFailureTime = System.currentTimeMillis();
        }
        //快速重试超过5次，或已超过15秒，延长重试间隔
        if (retryCount > 4 || (System.currentTimeMillis() - firstFailureTime) >= burstWindowMs) {
            currentDelay = Math.max(currentDelay, shortDelayMs);
            if (retryCount == 5) {
                burstStartTime = System.currentTimeMillis();
            }
        }
        // Example: if retries 5 to 9 each take about 5 s, the eleventh comes about 25 s after
        // burstStartTime, which is below 50 s, so the delay becomes 10 s. After that, the maximum
        // above keeps it at 10 s even past 50 s.
        if (retryCount > 9 && (System.currentTimeMillis() - burstStartTime) < longWindowMs) {
            currentDelay = longDelayMs;
        }
        // The task is posted first and the counter is raised after, so the first call posts while
        // retryCount is still 0.
        handler.postDelayed(reconnectTask, currentDelay);
        retryCount++;
    }

    private boolean isNetworkAvailable(Context context) {
        boolean available = false;
        if (context != null) {
            // A missing active network or a null context counts as unavailable, so tryConnect goes
            // straight to scheduling a retry.
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null) {
                available = network.isAvailable();
            }
        }
        return available;
    }

    private void cancelReconnect() {
        handler.removeCallbacks(reconnectTask);
    }

    private boolean sendMessage(final Object message) {
        // Nothing is sent unless a socket exists and the state is open; a message of any other
        // type also returns false.
        if (socket != null && state == 1) {
            if (message instanceof String) {
                return socket.send((String) message);
            }
            if (message instanceof ByteString) {
                return socket.send((ByteString) message);
            }
        }
        return false;
    }

    public static final class Builder {

        private Context context;
        private String url;
        private OkHttpClient client;
        /**
         * Retries are on unless the caller turns them off.
         */
        private boolean autoReconnect = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder setAutoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * Returns the shared instance, set to this Builder's url.
         */
        public WebSocketClient build() {
            return WebSocketClient.getInstance(this);
        }
    }
}
