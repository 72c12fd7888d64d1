/*
 * Stand-in for the SDK's anti-addiction backend (not the real server): the websocket token and the
 * online session's websocket at "/ws". It checks the signed connect, acks what the SDK sends,
 * records every message, and pushes what a test or try asks for.
 */
package com.dalterio.stub.server;

import com.dalterio.framework.request.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

/**
 * Issues ws_token values only for signed requests. A /ws connect is accepted only with action
 * "connect", an issued token and a valid sign; a refused socket gets a 4003 connect ack and is
 * closed with 1008. push and pushNotify send on the last accepted socket and throw when none is
 * open. Each incoming message is acked according to its action: ping always gets 200, and the
 * other acked actions get 200 or 4003 depending on signedOk. Every parsed message is then added to
 * received, which tests filter with received(action).
 */
public final class OnlineRoutes {

    /** Messages the SDK sent on the socket, oldest first. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Connects accepted (signed, with an issued token) and refused. */
    public volatile int connects;
    public volatile int refused;
    /** Whether the last accepted socket is still open. */
    public volatile boolean open;
    /** When false, chat and level_up reports get no ack. */
    public volatile boolean ackReports = true;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String appKey = StubServer.appKey();
    private volatile WebSocket socket;
    private int seq;

    public static OnlineRoutes of(StubServer s) {
        return (OnlineRoutes) s.state.get("online");
    }

    public static void install(StubServer s) {
        final OnlineRoutes o = new OnlineRoutes();
        s.state.put("online", o);
        s.route("/online/ws_token", new StubServer.Route() {
            @Override
            public MockResponse handle(StubServer.Call call) throws Exception {
                if (!o.signed(new HashMap<>(call.params))) {
                    return StubServer.fail(4003, "sign error");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                o.tokens.add(token);
                return StubServer.ok(new JSONObject().put("token", token));
            }
        });
        s.route("/ws", new StubServer.Route() {
            @Override
            public MockResponse handle(StubServer.Call call) {
                HashMap<String, String> query = new HashMap<>(call.params);
                boolean ok = "connect".equals(query.get("action")) && o.tokens.contains(query.get("token"))
                        && o.signed(query);
                return new MockResponse().withWebSocketUpgrade(o.new Session(ok));
            }
        });
    }

    public List<JSONObject> received(String action) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : received) {
            if (action.equals(m.optString("action"))) {
                list.add(m);
            }
        }
        return list;
    }

    /** A message's sign covers its top-level fields, or those plus its data fields. */
    public boolean signedOk(JSONObject m) {
        HashMap<String, String> top = new HashMap<>();
        HashMap<String, String> all = new HashMap<>();
        for (Iterator<String> it = m.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("sign") && !k.equals("data")) {
                top.put(k, m.optString(k));
            }
        }
        all.putAll(top);
        JSONObject data = m.optJSONObject("data");
        if (data != null) {
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String k = it.next();
                all.put(k, data.optString(k));
            }
        }
        String sign = m.optString("sign");
        return sign.equals(RequestParams.computeSign(top, appKey)) || sign.equals(RequestParams.computeSign(all, appKey));
    }

    /** Pushes {action, notify_msg_id, tm, data, sign}, signed over action, notify_msg_id and tm. */
    public String push(String action, JSONObject data) throws Exception {
        JSONObject m = message(action, data);
        HashMap<String, String> signed = new HashMap<>();
        signed.put("action", action);
        signed.put("notify_msg_id", m.getString("notify_msg_id"));
        signed.put("tm", m.getString("tm"));
        m.put("sign", RequestParams.computeSign(signed, appKey));
        send(m);
        return m.getString("notify_msg_id");
    }

    /** Pushes a "notify" signed over action, notify_msg_id, tm and the notice fields, or wrongly. */
    public String pushNotify(JSONObject data, boolean goodSign) throws Exception {
        JSONObject m = message("notify", data);
        HashMap<String, String> signed = new HashMap<>();
        for (String k : new String[]{"action", "notify_msg_id", "tm"}) {
            signed.put(k, m.getString(k));
        }
        for (String k : new String[]{"title", "content", "intro", "dtype", "url", "is_browser"}) {
            signed.put(k, data.optString(k));
        }
        String sign = RequestParams.computeSign(signed, appKey);
        m.put("sign", goodSign ? sign : sign + "0");
        send(m);
        return m.getString("notify_msg_id");
    }

    private synchronized JSONObject message(String action, JSONObject data) throws Exception {
        JSONObject m = new JSONObject();
        m.put("action", action);
        m.put("notify_msg_id", "n" + (++seq) + "_" + System.currentTimeMillis());
        m.put("tm", System.currentTimeMillis() / 1000 + "");
        m.put("data", data);
        return m;
    }

    private void send(JSONObject m) {
        if (socket == null || !socket.send(m.toString())) {
            throw new IllegalStateException("no open session");
        }
    }

    private boolean signed(Map<String, String> params) {
        String sign = params.remove("sign");
        return sign != null && sign.equals(RequestParams.computeSign(new HashMap<>(params), appKey));
    }

    private final class Session extends WebSocketListener {
        private final boolean accepted;

        Session(boolean accepted) {
            this.accepted = accepted;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (accepted) {
                connects++;
                socket = webSocket;
                open = true;
                ack(webSocket, "connect", 200, null);
            } else {
                refused++;
                ack(webSocket, "connect", 4003, null);
                webSocket.close(1008, "sign error");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject m;
            try {
                m = new JSONObject(text);
            } catch (Exception e) {
                return;
            }
            String action = m.optString("action");
            int code = signedOk(m) ? 200 : 4003;
            switch (action) {
                case "ping":
                    ack(webSocket, action, 200, null);
                    break;
                case "chat":
                case "level_up":
                    if (ackReports) {
                        ack(webSocket, action, code, m.optString("msg_id"));
                    }
                    break;
                case "role_rename":
                case "real_name":
                    ack(webSocket, action, code, m.optString("msg_id"));
                    break;
                case "start_record_app_duration":
                case "stop_record_app_duration":
                case "start_query_idcard_authentication":
                case "stop_query_idcard_authentication":
                    ack(webSocket, action, code, null);
                    break;
                default:
                    // receive_* acks of the pushes are only recorded
                    break;
            }
            // recorded after its ack, so a test that sees it also sees the ack sent
            received.add(m);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closed(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }

        private void closed(WebSocket webSocket) {
            if (webSocket == socket) {
                open = false;
            }
        }

        private void ack(WebSocket webSocket, String action, int code, String msgId) {
            try {
                JSONObject a = new JSONObject().put("action", action).put("code", code)
                        .put("msg", code == 200 ? "ok" : "sign error");
                if (msgId != null) {
                    a.put("msg_id", msgId);
                }
                webSocket.send(a.toString());
            } catch (Exception ignored) {
            }
        }
    }
}
