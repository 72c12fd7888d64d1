package com.dalterio.module.online;

import android.content.Context;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.request.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a game report on the online session as {action, msg_id, tm, data, sign}; the sign covers
 * action, msg_id, tm and the data fields. A report that waits for its ack stays pending until the
 * server's ack names its msg_id, and each later report sends the pending ones again.
 */
public abstract class SocketReporter {

    private static int seq;
    private static final List<SocketReporter> reporters = new CopyOnWriteArrayList<>();

    protected final Context context;
    private final String action;
    private final boolean waitAck;
    private final Map<String, String> pending = new LinkedHashMap<>();

    protected SocketReporter(Context context, String action, boolean waitAck) {
        this.context = context.getApplicationContext();
        this.action = action;
        this.waitAck = waitAck;
        reporters.add(this);
    }

    /** The server acked the report with this msg_id. */
    public static void onReportSuccess(String msgId) {
        for (SocketReporter reporter : reporters) {
            synchronized (reporter.pending) {
                reporter.pending.remove(msgId);
            }
        }
    }

    /** The data fields of the message, taken from the game's infos. */
    protected abstract HashMap<String, String> data(HashMap<String, String> infos);

    public void report(HashMap<String, String> infos) throws JSONException {
        HashMap<String, String> data = data(infos);
        String msgId;
        synchronized (SocketReporter.class) {
            msgId = action + System.currentTimeMillis() + "_" + (++seq);
        }
        HashMap<String, String> signed = new HashMap<>(data);
        signed.put("action", action);
        signed.put("msg_id", msgId);
        signed.put("tm", System.currentTimeMillis() / 1000 + "");
        JSONObject message = new JSONObject();
        message.put("action", action);
        message.put("msg_id", msgId);
        message.put("tm", signed.get("tm"));
        message.put("data", new JSONObject(data));
        message.put("sign", RequestParams.computeSign(signed, AccountPrefs.getAppKey(context)));
        ArrayList<String> toSend = new ArrayList<>();
        synchronized (pending) {
            if (waitAck) {
                pending.put(msgId, message.toString());
                toSend.addAll(pending.values());
            } else {
                toSend.add(message.toString());
            }
        }
        for (String text : toSend) {
            OnLineManager.getInstance().sendMessage(context, text);
        }
    }
}
