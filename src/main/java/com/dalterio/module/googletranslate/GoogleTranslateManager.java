/*
 * Sends translation, language-detection and language-pair-check requests to the SDK server and
 * hands back one string through a GoogleTranslateListener. Each public method fills a form map and
 * calls request with a path and the one key to read from the response data, so all three share one
 * parse-and-report path. A parse failure is reported as code -1 with a fixed message, while a
 * transport failure passes the server's code and message through unchanged.
 */
package com.dalterio.module.googletranslate;

import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.HttpResponse;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 翻译: text translation, language detection and the supported-pair check through the SDK server.
 */
public class GoogleTranslateManager {

    private static final String TAG = "RSTranslate";

    private static GoogleTranslateManager instance;

    /**
     * Creates the shared manager on first call; synchronized so two threads calling first at the
     * same time still get one object.
     */
    public static synchronized GoogleTranslateManager getInstance() {
        if (instance == null) {
            instance = new GoogleTranslateManager();
        }
        return instance;
    }

    /** Posts text, from (empty: detect), to; data {"text": translated}. */
    public void googleTranslate(String text, String from, String to, GoogleTranslateListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("text", text);
        params.put("from", from);
        params.put("to", to);
        request("translate/text", params, "text", listener);
    }

    /** Posts text; data {"language": code}. */
    public void googleDetectLanguage(String text, GoogleTranslateListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("text", text);
        request("translate/detect", params, "language", listener);
    }

    /** Posts from, to; data {"support": true|false}. */
    public void googleCheckSupportLanguage(String from, String to, GoogleTranslateListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        params.put("to", to);
        request("translate/support", params, "support", listener);
    }

    private void request(final String path, HashMap<String, String> params, final String key,
                         final GoogleTranslateListener listener) {
        HttpClient.post(ApiUrls.url(path), params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                String result;
                try {
                    // Only this one key is read from data; a missing key or non-JSON data throws
                    // and goes to onFail. getString turns a boolean into text, which is how the
                    // support check yields "true" or "false".
                    result = new JSONObject(response.data).getString(key);
                } catch (Exception e) {
                    Logger2.log(TAG, path + " parse error: " + e);
                    listener.onFail(-1, "data parse exception.");
                    return;
                }
                // Called outside the try, so an exception thrown by the listener itself is not
                // reported back to it as a parse error.
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger2.log(TAG, path + " fail: " + code + " " + msg);
                listener.onFail(code, msg);
            }
        });
    }
}
