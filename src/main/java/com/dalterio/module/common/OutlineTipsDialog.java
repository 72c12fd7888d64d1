/*
 * Shows a notice that cannot be cancelled, whose title and text come from a server query, with a
 * confirm button that closes it. onCreateView inflates the layout and blanks the content;
 * setUiBeforeShow starts the query and wires the button. Both query outcomes are posted to the
 * main looper before they touch any view. A state of 1 shows the server's title and content, and
 * any other state or a failed request shows the default content string. Empty data or a parse
 * error leaves the text unchanged.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.module.login.data.IdQueryApi;

import org.json.JSONException;
import org.json.JSONObject;

public class OutlineTipsDialog extends BaseDialog<OutlineTipsDialog> {
    private TextView userSwitchText;
    private TextView contentText;
    private TextView titleText;

    /**
     * Bound to the main looper, so view updates from the query callbacks run on the UI thread
     * whichever thread delivers them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public OutlineTipsDialog(Context context) {
        super(context, true);
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_common_platform_outline_tips_layout", mContext), null);
        userSwitchText = view.findViewById(ResUtils.getId("rsdk_common_platform_outline_tv_userswitch", mContext));
        titleText = view.findViewById(ResUtils.getId("rsdk_common_platform_outline_title", mContext));
        contentText = view.findViewById(ResUtils.getId("rsdk_common_platform_outline_content", mContext));
        // Content starts empty, so nothing stale shows while the query is in flight.
        contentText.setText("");
        setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch closes it; within this class, the confirm
        // button is the only path to dismiss.
        setCancelable(false);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        IdQueryApi.queryOutlineTips(mContext, new HttpCallback() {
            @Override
            public void onSuccess(final HttpResponse httpResponse) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!TextUtils.isEmpty(httpResponse.data)) {
                                    JSONObject object = new JSONObject(httpResponse.data);
                                    int state = JsonUtils.getInt(object, "state");
                                    String content = JsonUtils.getString(object, "content");
                                    String title = JsonUtils.getString(object, "title");
                                    // Example: state 0 shows the default content string and keeps
                                    // whatever title the layout already had. State 1 uses both
                                    // server strings.
                                    if (state == 1) {
                                        contentText.setText(content);
                                        titleText.setText(title);
                                    } else {
                                        contentText.setText(ResUtils.getString("rsdk_verify_tips_content", mContext));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final int code, final String msg) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            contentText.setText(ResUtils.getString("rsdk_verify_tips_content", mContext));
                        }
                    });
                }

            }
        });
        // These lines run right after the query starts, not after it answers, so the button
        // already works while the text is still loading.
        userSwitchText.setText(ResUtils.getString("rsdk_fw_confirm", mContext));
        contentText.setTextSize(11.5f);
        userSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
