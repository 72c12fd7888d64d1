/*
 * Decrypts an activation payload and decides whether the user may go on at once or must see the
 * activation dialog. check ends the flow through ActiveCallback.onDone when the payload is empty,
 * cannot be parsed, has an empty or "0" state, or when the server reports the code as active. In
 * every other case, including a failed request, it hands the callback to ActiveDialog through
 * showActiveDialog. The server answer arrives later in an HttpCallback, so check itself returns
 * before the flow has ended.
 */
package com.dalterio.module.common.active;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceTopEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.common.ActiveDialog;
import com.dalterio.module.common.api.IdVerifyApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活码验证流程
 */
public class ActiveChecker {

    final static String TAG = "Active";

    public static void check(final Context context, String data, final ActiveCallback callback) {

        // An empty or null payload means there is nothing to check, so the flow ends with no
        // decryption and no request.
        if (TextUtils.isEmpty(data)) {
            callback.onDone();
            return;
        }

        String raw = CipherUtils.decrypt(context, data);

        Logger2.log(TAG, "doActiveFlow. --> " + raw);
        try {
            // Each key is read with getString, which throws JSONException when a key is absent, so
            // a payload missing any of these ends the flow through the catch below.
            JSONObject j = new JSONObject(raw);
            final String state = j.getString("state");
            String url = j.getString("url");
            String a_qq_group_key = j.getString("a_qq_group_key");
            String i_qq_group_key = j.getString("i_qq_group_key");
            String i_qq_group_num = j.getString("i_qq_group_num");
            String start = j.getString("start");
            String end = j.getString("end");
            final String code_id = j.getString("code_id");

            // Example: a state of "0" or "" ends here, while "1" or any other value goes on to the
            // server query for code_id.
            if (TextUtils.isEmpty(state) || state.equals("0")) {
                System.out.println("----------->activeCallback");
                callback.onDone();
                return;
            }

            IdVerifyApi.queryActive(context, code_id, new HttpCallback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    String raw = CipherUtils.decrypt(context, response.body);
                    try {
                        JSONObject j = new JSONObject(raw);
                        String active = j.getString("active");
                        String uid = j.getString("uid");
                        // Only active equal to "1" ends the flow; any other value, a missing key
                        // or bad JSON falls through to the dialog.
                        if (! TextUtils.isEmpty(active) && active.equals("1")) {
                            callback.onDone();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger2.log(TAG, "check active exception. --> " + e.toString());
                    }
                    showActiveDialog(context, code_id, url, a_qq_group_key, callback);
                }

                @Override
                public void onFailure(int code, String msg) {
                    Logger2.log(TAG, "check active onFailHandle. --> " + msg);
                    // A failed request also shows the dialog, so the user is not let through
                    // without an answer.
                    showActiveDialog(context, code_id, url, a_qq_group_key, callback);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.log(TAG, "parse appActive exception. --> " + e.toString());
            callback.onDone();
        }
    }

    /**
     * The Context is cast to Activity, so callers must pass an Activity or the cast throws
     * ClassCastException.
     */
    public static void showActiveDialog(final Context context, final String code_id,
                                        String url, String a_qq_group_key,
                                        final ActiveCallback callback) {

        new ActiveDialog((Activity) context, code_id, url, a_qq_group_key, callback)
                .showAnim(new BounceTopEnter())
                .dismissAnim(new ZoomOutExit())
                .show();

    }


    /**
     * 激活码流程结束
     */
    public interface ActiveCallback {
        void onDone();
    }

}
