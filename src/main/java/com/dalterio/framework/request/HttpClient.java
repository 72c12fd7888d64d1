/*
 * Sends form POSTs through one shared OkHttp client and hands results back on the main thread.
 * Both post overloads go through enqueue, which builds the form, sends the call and reports the
 * raw text or a failure on OkHttp's thread. The HttpCallback overload then parses the JSON
 * envelope and treats only code 200 as success; the RSHttpCallback overload passes the raw text
 * through. Network errors use code -1, unparseable replies use -2, and HTTP errors keep their
 * status code.
 */
package com.dalterio.framework.request;

import android.os.Handler;
import android.os.Looper;

import com.dalterio.framework.callback.RSHttpCallback;
import com.dalterio.framework.log.Logger2;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步表单 POST，解析服务端返回的 {"code","msg","data"}，回调在主线程
 */
public class HttpClient {

    private static final String TAG = "HttpClient";

    private static final int ERROR_NETWORK = -1;
    private static final int ERROR_FORMAT = -2;

    /**
     * One client for all requests, also used by ImageLoader, with a 10 s connect timeout and a 15
     * s read timeout.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Bound to the main looper, so every posted callback runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static void post(final String url, Map<String, String> params, final HttpCallback callback) {
        enqueue(url, params, new RSHttpCallback() {
            @Override
            public void onSuccess(String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    // A missing or non-numeric code becomes -2, so a reply without "code" fails as
                    // a format error instead of succeeding.
                    int code = json.optInt("code", ERROR_FORMAT);
                    String msg = json.optString("msg");
                    Object data = json.opt("data");
                    // data may be an object, an array or a scalar, and it is passed on as its JSON
                    // text; absent or JSON-null data becomes "".
                    String dataText = data == null || data == JSONObject.NULL ? "" : data.toString();
                    // Only code 200 counts as success; a reply with code 401 goes to
                    // onFailure(401, msg).
                    if (code == 200) {
                        deliver(callback, new HttpResponse(code, msg, dataText), 0, null);
                    } else {
                        deliver(callback, null, code, msg);
                    }
                } catch (Exception e) {
                    // Any parse error, including a body that is not a JSON object, maps to -2.
                    deliver(callback, null, ERROR_FORMAT, "返回数据格式错误");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // Network and HTTP failures pass through unchanged, carrying -1 or the HTTP
                // status.
                deliver(callback, null, code, msg);
            }
        });
    }

    /**
     * 表单 POST，成功时把原始返回内容交给回调（主线程）
     */
    public static void post(String url, Map<String, String> params, final RSHttpCallback callback) {
        enqueue(url, params, new RSHttpCallback() {
            @Override
            public void onSuccess(final String response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the result is then dropped on the main
                        // thread.
                        if (callback != null) callback.onSuccess(response);
                    }
                });
            }

            @Override
            public void onFail(final int code, final String msg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onFail(code, msg);
                    }
                });
            }
        });
    }

    /** 在 OkHttp 线程上回调原始返回内容 */
    private static void enqueue(final String url, Map<String, String> params, final RSHttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null key or a null value are skipped rather than failing the form
                // build.
                if (e.getKey() != null && e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        // Request and response logging happen only while RequestLogSwitch is on.
        if (RequestLogSwitch.isEnabled()) {
            Logger2.log(TAG, "post " + url + " " + params);
        }
        Request request;
        try {
            // A malformed URL fails immediately with -1 on the caller's thread instead of
            // OkHttp's; both public overloads still post that failure to the main thread.
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            callback.onFail(ERROR_NETWORK, "bad url: " + url);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and timeout errors arrive here as IOException and map to -1.
                callback.onFail(ERROR_NETWORK, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    // The body is read in full before the status check, so error responses are
                    // logged as well when logging is on.
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    callback.onFail(ERROR_NETWORK, String.valueOf(e.getMessage()));
                    return;
                } finally {
                    // Closed in finally; the status code and message read below do not depend on
                    // the body, so they can still be read after closing.
                    response.close();
                }
                if (RequestLogSwitch.isEnabled()) {
                    Logger2.log(TAG, "response " + url + " " + text);
                }
                // A non-2xx status goes to onFail with the HTTP code and message, and the body
                // text is not parsed.
                if (!response.isSuccessful()) {
                    callback.onFail(response.code(), response.message());
                    return;
                }
                callback.onSuccess(text);
            }
        });
    }

    private static void deliver(final HttpCallback callback, final HttpResponse response, final int code, final String msg) {
        // With no callback, nothing is posted.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A non-null response marks success, and code and msg are then unused.
                if (response != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(code, msg);
                }
            }
        });
    }
}
