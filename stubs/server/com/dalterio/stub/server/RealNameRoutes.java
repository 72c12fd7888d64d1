/*
 * Stand-in for the SDK's real-name and activation backend (not the real server): keeps each user's
 * verification in memory, checks ID numbers by their GB 11643 check digit, sends SMS codes that a
 * test or try reads here, and never grants an activation code.
 */
package com.dalterio.stub.server;

import com.dalterio.framework.utils.CipherUtils;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

/**
 * Verification state lives in three maps that every route shares: a record per uid, the uid each
 * access token belongs to, and the last SMS code per phone. A login calls idCard, which ties its
 * token to the uid, so later calls that send only access_token reach the same record through
 * uid(). A record made earlier under the bare token moves to the uid on the first call that
 * carries both.
 */
public final class RealNameRoutes {

    /** One user's verification: status "0" none, "1" verified, "2" in review, "3" to confirm. */
    static final class Person {
        String status = "0";
        String realName = "";
        String idNumber = "";
    }

    /** Prompt for an unverified user at login (id_card.state): 0 none, 1/4 forced, 2 optional, 3 in review. */
    public volatile String prompt = "1";
    /** id_card.force when prompt is "3". */
    public volatile String force = "0";
    /** "2" asks for phone and SMS code as well. */
    public volatile String verifyType = "1";
    /** Whether a login carries app_active (the activation-code check). */
    public volatile boolean activeRequired;

    private final Map<String, Person> people = new ConcurrentHashMap<>();
    private final Map<String, String> tokenUid = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final String appKey = StubServer.appKey();

    public static RealNameRoutes of(StubServer s) {
        return (RealNameRoutes) s.state.get("realname");
    }

    /** The SMS code last sent to a phone. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public void setRecord(String uid, String status, String realName, String idNumber) {
        Person p = person(uid);
        p.status = status;
        p.realName = realName;
        p.idNumber = idNumber;
    }

    public String status(String uid) {
        return person(uid).status;
    }

    /** The u_info.id_card block a login answers with; links the session's token to the user. */
    public JSONObject idCard(String uid, String token) throws Exception {
        tokenUid.put(token, uid);
        Person p = person(uid);
        int age = age(p.idNumber);
        return info(p).put("id_confirm", p.status).put("state", p.status.equals("0") ? prompt : "0")
                .put("force", force).put("verify_type", verifyType).put("age", age)
                .put("limit_login", age > 0 && age < 18 ? "4" : "0").put("login_game_time_limit", "");
    }

    /** The login's app_active: the activation data encrypted with the app key, or null when off. */
    public String appActive() throws Exception {
        if (!activeRequired) return null;
        JSONObject j = new JSONObject().put("state", "1").put("url", "http://127.0.0.1:" + StubServer.PORT + "/page/active")
                .put("a_qq_group_key", "rsdk_group").put("i_qq_group_key", "").put("i_qq_group_num", "")
                .put("start", "").put("end", "").put("code_id", "A1");
        return CipherUtils.encrypt(j.toString(), appKey);
    }

    public static void install(StubServer s) {
        final RealNameRoutes r = new RealNameRoutes();
        s.state.put("realname", r);
        s.route("/user/id_check", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) {
                MockResponse bad = checkIdentity(c.param("real_name"), c.param("id_number"));
                return bad != null ? bad : empty(c.param("phone")) ? StubServer.fail(4023, "请输入正确的手机号") : StubServer.ok(null);
            }
        });
        s.route("/user/sms_code", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) {
                if (empty(c.param("phone"))) return StubServer.fail(4023, "请输入正确的手机号");
                r.smsCodes.put(c.param("phone"), String.valueOf(100000 + new Random().nextInt(900000)));
                return envelope("验证码已发送", null);
            }
        });
        s.route("/user/id_verify", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) {
                MockResponse bad = checkIdentity(c.param("real_name"), c.param("id_number"));
                if (bad != null) return bad;
                if ("2".equals(c.param("verify_type")) && (empty(c.param("code")) || !c.param("code").equals(r.smsCodes.get(c.param("phone"))))) {
                    return StubServer.fail(4024, "验证码错误");
                }
                r.setRecord(r.uid(c), "1", c.param("real_name"), c.param("id_number"));
                return envelope("实名认证成功", null);
            }
        });
        s.route("/user/verify_state", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                Person p = r.person(r.uid(c));
                JSONObject j = info(p).put("status", p.status);
                if (p.status.equals("1")) j.put("real_name", mask(p.realName, 1, 0)).put("id_card", mask(p.idNumber, 4, 4));
                return StubServer.ok(j);
            }
        });
        StubServer.Route confirm = new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                Person p = r.person(r.uid(c));
                return StubServer.ok(info(p).put("id_confirm", Integer.parseInt(p.status)).put("age", age(p.idNumber)));
            }
        };
        s.route("/user/verify_result", confirm);
        s.route("/user/id_confirm", confirm);
        s.route("/user/cert_info", confirm);
        s.route("/user/verify_user_info", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                Person p = r.person(r.uid(c));
                if (!p.status.equals("1")) return StubServer.fail(4030, "用户未实名");
                return StubServer.ok(new JSONObject().put("real_name", mask(p.realName, 1, 0))
                        .put("id_number", mask(p.idNumber, 4, 4)).put("age", age(p.idNumber)));
            }
        });
        s.route("/user/outline_tips", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                return StubServer.ok(new JSONObject().put("state", 1).put("title", "防沉迷提示")
                        .put("content", "您是未成年用户，仅可在周五、周六、周日和法定节假日每日20时至21时进行游戏。"));
            }
        });
        s.route("/user/channel_bind", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                JSONObject u = new JSONObject(CipherUtils.decrypt(c.param("u_info"), r.appKey));
                MockResponse bad = checkIdentity(u.optString("real_name"), u.optString("id_number"));
                if (bad != null) return bad;
                r.setRecord(r.uid(c), "1", u.getString("real_name"), u.getString("id_number"));
                return StubServer.ok(null);
            }
        });
        s.route("/user/active_query", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                JSONObject j = new JSONObject().put("active", "0").put("uid", r.uid(c));
                return StubServer.ok(CipherUtils.encrypt(j.toString(), r.appKey));
            }
        });
        s.route("/user/active_code", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) {
                return StubServer.fail(4031, "激活码无效");
            }
        });
    }

    /** The user a call is for: its uid, else the one its access_token was issued to or was last sent with (a channel order). */
    String uid(StubServer.Call c) {
        String uid = c.param("uid"), token = c.param("access_token");
        if (!empty(uid)) {
            // A record kept under the token before it was tied to the uid (a channel bind) is the uid's.
            if (!empty(token) && tokenUid.put(token, uid) == null && people.containsKey(token)) {
                people.put(uid, people.remove(token));
            }
            return uid;
        }
        String known = token == null ? null : tokenUid.get(token);
        return known != null ? known : String.valueOf(token);
    }

    private Person person(String uid) {
        Person p = people.get(uid);
        if (p == null) {
            p = new Person();
            people.put(uid, p);
        }
        return p;
    }

    private static JSONObject info(Person p) throws Exception {
        return new JSONObject().put("zxb_id_info", new JSONObject().put("real_name", p.realName).put("id_number", p.idNumber));
    }

    static MockResponse checkIdentity(String name, String id) {
        if (empty(name) || name.matches(".*\\d.*")) return StubServer.fail(4022, "请输入正确的姓名");
        if (!validId(id)) return StubServer.fail(4015, "请输入正确的身份证号码");
        return null;
    }

    /** GB 11643: 18 characters, 17 digits weighted, check character from the sum mod 11. */
    static boolean validId(String id) {
        if (id == null || id.length() != 18) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char ch = id.charAt(i);
            if (ch < '0' || ch > '9') return false;
            sum += (ch - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static int age(String id) {
        if (!validId(id)) return 0;
        Calendar now = Calendar.getInstance();
        int birth = Integer.parseInt(id.substring(6, 14));
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return (today - birth) / 10000;
    }

    private static String mask(String s, int head, int tail) {
        if (s.length() <= head + tail) return s;
        StringBuilder b = new StringBuilder(s.substring(0, head));
        for (int i = head; i < s.length() - tail; i++) b.append('*');
        return b.append(s.substring(s.length() - tail)).toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static MockResponse envelope(String msg, Object data) {
        try {
            return StubServer.raw(new JSONObject().put("code", 200).put("msg", msg).put("data", data == null ? JSONObject.NULL : data).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
