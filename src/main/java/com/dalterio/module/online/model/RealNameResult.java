package com.dalterio.module.online.model;

import org.json.JSONObject;

/**
 * "notify_fcm_without_real_name_popup" on a channel platform. The code in its data tells the
 * platform what to do: 2000 the SDK's real-name dialog, 2001 the channel's certification page,
 * 2002 nothing.
 */
public class RealNameResult {

    private int code;
    private String notifyMsgId;

    public RealNameResult(String text) {
        JSONObject object = null;
        try {
            object = new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (object != null) {
            notifyMsgId = object.optString("notify_msg_id");
            JSONObject data = object.optJSONObject("data");
            code = data == null ? 0 : data.optInt("code");
        }
    }

    public int getCode() {
        return code;
    }

    public String getNotifyMsgId() {
        return notifyMsgId;
    }
}
