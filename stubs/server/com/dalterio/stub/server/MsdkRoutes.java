/*
 * Stand-in for the SDK backend's start-up and channel endpoints (not the real server): server init
 * (keys generated per server, the login dialog's notice bar), the privacy notice, role create times
 * (first query of a role fixes it) and channel orders, refused to users without a verified real
 * name (RealNameRoutes) and otherwise left unpaid. Every call must carry a valid sign.
 */
package com.dalterio.stub.server;

import com.dalterio.framework.utils.CipherUtils;


import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

public final class MsdkRoutes {

    /** Keys server init hands out. */
    public final String clientSecretKey = UUID.randomUUID().toString(), smsKey = UUID.randomUUID().toString();
    public volatile int noticeState = 1;
    public volatile String noticeContent = "请阅读并同意用户协议与隐私政策";
    /** The login dialog's notice bar, which shows when the title is set; the bar opens the url. */
    public volatile String topScrollTitle = "", topScrollUrl = "http://127.0.0.1:" + StubServer.PORT + "/page/news";
    /** The next this many notice / create-time calls fail (HTTP 503 / code 5001). */
    public volatile int noticeFailures, createTimeFailures;
    /** When on, channel orders go to the SDK's own pay page (the "device" entry) instead of the channel. */
    public volatile boolean devicePay;
    /** Channel orders made, as their params; none is ever paid. */
    public final List<Map<String, String>> channelOrders = new CopyOnWriteArrayList<>();
    private final Map<String, Long> createTimes = new ConcurrentHashMap<>();

    public static MsdkRoutes of(StubServer s) {
        return (MsdkRoutes) s.state.get("msdk");
    }

    static void install(StubServer s) {
        final MsdkRoutes r = new MsdkRoutes();
        s.state.put("msdk", r);
        r.route(s, "/msdk/init", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                return StubServer.ok(new JSONObject().put("client_secret_key", r.clientSecretKey).put("sms_key", r.smsKey)
                        .put("phone_verify_key", r.smsKey).put("top_scroll_title", r.topScrollTitle).put("top_scroll_url", r.topScrollUrl));
            }
        });
        r.route(s, "/msdk/notice", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                if (r.noticeFailures > 0) {
                    r.noticeFailures--;
                    return new MockResponse().setResponseCode(503);
                }
                return StubServer.ok(new JSONObject().put("state", r.noticeState).put("title", "用户协议与隐私政策").put("content", r.noticeContent));
            }
        });
        r.route(s, "/role/create_time", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                if (r.createTimeFailures > 0) {
                    r.createTimeFailures--;
                    return StubServer.fail(5001, "服务繁忙");
                }
                String key = c.param("uid") + "|" + c.param("server_id") + "|" + c.param("role_name");
                if (!r.createTimes.containsKey(key)) {
                    r.createTimes.put(key, System.currentTimeMillis() / 1000);
                }
                return StubServer.ok(new JSONObject().put("create_time", r.createTimes.get(key)));
            }
        });
        r.route(s, "/pay/channel_order", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                double money;
                try {
                    money = Double.parseDouble(c.param("money"));
                } catch (Exception e) {
                    money = 0;
                }
                if (money <= 0) {
                    return StubServer.fail(-5021, "充值金额错误");
                }
                RealNameRoutes rn = RealNameRoutes.of(s);
                if (!rn.status(rn.uid(c)).equals("1")) {
                    return StubServer.fail(-5014, "请先完成实名认证");
                }
                r.channelOrders.add(new HashMap<>(c.params));
                String orderNo = "M" + System.currentTimeMillis() + r.channelOrders.size();
                JSONObject data = new JSONObject().put("r_order_no", orderNo)
                        .put("cch_data", new JSONObject().put("order_no", orderNo).put("money", c.param("money")).toString());
                if (r.devicePay) {
                    String device = new JSONObject().put("id", "ff9aCXiM").put("pay_url", s.baseUrl() + "pay/order").toString();
                    data.put("device", CipherUtils.encrypt(device, StubServer.appKey()))
                            .put("trade_data", new JSONObject().put("order_no", orderNo).put("money", c.param("money")).toString());
                }
                return StubServer.ok(data);
            }
        });
    }

    private void route(StubServer s, String path, final StubServer.Route h) {
        s.signedRoute(path, h);
    }
}
