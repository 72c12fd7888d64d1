/*
 * Stand-in for the SDK's sign-in backend (not the real server): accounts kept in memory with their
 * passwords; account, visitor, one-tap, QQ/WeChat and SMS login and registration; password
 * recovery; the slider captcha (plain generated images, random answer, checked with a tolerance).
 * SMS/recovery codes and the captcha answer are readable here. Every call must carry a valid sign.
 */
package com.dalterio.stub.server;

import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.CipherUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

/**
 * Serves the sign-in endpoints from in-memory maps that all handlers share: accounts by uname,
 * access tokens to uname, one-time codes by phone or uname, password-reset tokens, and captcha
 * tokens. Each route goes through server.signedRoute. Every successful login path ends in login(),
 * which issues an "at_" token and returns u_info encrypted with the app key; it adds mpwd only for
 * passwords the server made. A captcha-guarded action needs /captcha/check, then /captcha/get,
 * then /captcha/verify, and only then the guarded call. Each of these steps replaces or removes
 * the token's state, so a verified token passes one call only, and a failed verify needs a new
 * get.
 */
public final class LoginRoutes {

    /** Captcha image size and piece size, in image pixels; a slide passes within TOLERANCE. */
    public static final int IMG_W = 280, IMG_H = 140, PIECE = 40, TOLERANCE = 6;

    public static final class Account {
        public String uid, uname, vname, pwd, regType, mobile = "", email = "";
        /** False for accounts whose password the server made (visitor, phone, QQ/WeChat). */
        public boolean ownPwd;
    }

    /** Actions that need the slider captcha. */
    public final Set<String> captchaActions = new HashSet<>(Arrays.asList("reg_visitor", "reg_account", "sms_login", "sms_find_pwd"));
    /** When set, logins carry dialog.mobile_bind state 1. */
    public volatile boolean askMobileBind;
    /** When set, logins carry dialog.logined state 1 with this page (the login-result page). */
    public volatile String resultPage;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    /** capt_token -> answer x (-1 when it must be reloaded); passed tokens are kept in passed. */
    private final Map<String, Integer> captchas = new ConcurrentHashMap<>();
    private final Set<String> passed = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private final String appKey = StubServer.appKey();
    private StubServer server;
    private int nextUid = 100001;

    public static LoginRoutes of(StubServer s) {
        return (LoginRoutes) s.state.get("login");
    }

    public synchronized Account addAccount(String uname, String pwd, String mobile, String regType) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.uname = uname;
        a.vname = uname;
        a.pwd = pwd;
        a.mobile = mobile;
        a.regType = regType;
        a.ownPwd = "1".equals(regType);
        accounts.put(uname, a);
        return a;
    }

    public Account account(String uname) {
        return accounts.get(uname);
    }

    /** The SMS/e-mail code last sent to a phone number (SMS login) or an account (recovery). */
    public String code(String target) {
        return codes.get(target);
    }

    /** The answer x, in image pixels, of the captcha last loaded for a token. */
    public int captchaAnswer(String captToken) {
        Integer x = captchas.get(captToken);
        return x == null ? -1 : x;
    }

    public static void install(final StubServer s) {
        final LoginRoutes r = new LoginRoutes();
        r.server = s;
        s.state.put("login", r);
        r.route("/user/login", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                JSONObject d = r.decrypt(c.param("data"));
                Account a = r.accounts.get(d.optString("vname"));
                if (d.optString("vname").isEmpty() || d.optString("pwd").isEmpty()) {
                    return StubServer.fail(4001, "账号或密码不能为空");
                }
                if (a == null || !a.pwd.equals(d.optString("pwd"))) {
                    return StubServer.fail(4003, "账号或密码错误");
                }
                return r.login(a, false);
            }
        });
        r.route("/user/visitor_reg", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                if (!r.captchaPassed("reg_visitor", c)) {
                    return StubServer.fail(4010, "请先完成安全验证");
                }
                Account a = r.addAccount("v" + r.nextUid, r.secret(8), "", "3");
                a.vname = "游客" + a.uid;
                return r.login(a, true);
            }
        });
        r.route("/user/one_click_reg", new Handler() {
            MockResponse handle(StubServer.Call c) {
                String token = String.valueOf(c.param("token"));
                if (!token.matches("pns_1\\d{10}")) {
                    return StubServer.fail(4005, "一键登录失败，请使用其他方式登录");
                }
                return r.phoneLogin(token.substring(4));
            }
        });
        r.route("/user/third_login", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                String key = "t" + c.param("type") + "_" + c.param("union_id");
                Account a = r.accounts.get(key);
                boolean reg = a == null;
                if (reg) {
                    a = r.addAccount(key, r.secret(8), "", "3");
                    a.vname = StubServer.decode(new JSONObject(c.param("info")).optString("name", key));
                }
                return r.login(a, reg);
            }
        });
        r.route("/user/sms_send", new Handler() {
            MockResponse handle(StubServer.Call c) {
                String action = c.param("action");
                if (!r.captchaPassed(action, c)) {
                    return StubServer.fail(4010, "请先完成安全验证");
                }
                String target = c.param("mobile");
                if ("sms_find_pwd".equals(action)) {
                    Account a = r.accounts.get(String.valueOf(c.param("uname")));
                    if (a == null || ("email".equals(c.param("type")) ? a.email : a.mobile).isEmpty()) {
                        return StubServer.fail(4007, "该账号未绑定");
                    }
                    target = a.uname;
                } else if (target == null || !target.matches("1\\d{10}")) {
                    return StubServer.fail(4004, "请输入正确的手机号");
                }
                r.codes.put(target, String.valueOf(100000 + r.random.nextInt(900000)));
                return StubServer.ok(null);
            }
        });
        r.route("/user/sms_login", new Handler() {
            MockResponse handle(StubServer.Call c) {
                String mobile = String.valueOf(c.param("mobile"));
                if (!r.useCode(mobile, c.param("code"))) {
                    return StubServer.fail(4006, "验证码错误");
                }
                return r.phoneLogin(mobile);
            }
        });
        r.route("/user/default_account", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                String name;
                do {
                    name = "rs" + (100000 + r.random.nextInt(900000));
                } while (r.accounts.containsKey(name));
                return StubServer.ok(new JSONObject().put("vname", name).put("pwd", r.secret(8)));
            }
        });
        r.route("/user/reg_account", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                if (!r.captchaPassed("reg_account", c)) {
                    return StubServer.fail(4010, "请先完成安全验证");
                }
                JSONObject d = r.decrypt(c.param("data"));
                String name = d.optString("vname"), pwd = d.optString("pwd");
                if (!name.matches("[A-Za-z0-9_]{4,20}") || pwd.length() < 6) {
                    return StubServer.fail(4002, "账号需4-20位字母数字，密码至少6位");
                }
                if (r.accounts.containsKey(name)) {
                    return StubServer.fail(4008, "账号已存在");
                }
                return r.login(r.addAccount(name, pwd, "", "1"), true);
            }
        });
        r.route("/user/pwd_account", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                Account a = r.accounts.get(String.valueOf(c.param("uname")));
                if (a == null) {
                    return StubServer.fail(4009, "账号不存在");
                }
                return StubServer.ok(new JSONObject().put("mobile", mask(a.mobile)).put("email", mask(a.email)));
            }
        });
        r.route("/user/pwd_check", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                if (!r.useCode(String.valueOf(c.param("uname")), c.param("code"))) {
                    return StubServer.fail(4006, "验证码错误");
                }
                String token = UUID.randomUUID().toString();
                r.resetTokens.put(token, c.param("uname"));
                return StubServer.ok(new JSONObject().put("f_token", token));
            }
        });
        r.route("/user/pwd_set", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                String uname = r.resetTokens.remove(String.valueOf(c.param("f_token")));
                JSONObject d = r.decrypt(c.param("data"));
                if (uname == null || !uname.equals(d.optString("vname"))) {
                    return StubServer.fail(4011, "验证已失效，请重新找回");
                }
                if (d.optString("pwd").length() < 6) {
                    return StubServer.fail(4002, "密码至少6位");
                }
                Account a = r.accounts.get(uname);
                a.pwd = d.optString("pwd");
                a.ownPwd = true;
                return StubServer.ok(null);
            }
        });
        r.route("/user/check_empty_pwd", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                Account a = r.byToken(c);
                return a == null ? StubServer.fail(4012, "请重新登录")
                        : StubServer.ok(new JSONObject().put("is_empty", !a.ownPwd).put("pwd", a.ownPwd ? "" : a.pwd));
            }
        });
        r.route("/user/check_pwd", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                Account a = r.byToken(c);
                JSONObject u = r.decrypt(c.param("u_info"));
                if (a == null || !a.uname.equals(u.optString("uname")) || !a.pwd.equals(u.optString("pwd"))) {
                    return StubServer.fail(4003, "密码错误");
                }
                return StubServer.ok(new JSONObject().put("f_token", UUID.randomUUID().toString()));
            }
        });
        r.route("/captcha/check", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                if (!r.captchaActions.contains(c.param("action"))) {
                    return StubServer.ok(new JSONObject().put("vcaptcha", 0));
                }
                String token = UUID.randomUUID().toString();
                r.captchas.put(token, -1);
                return StubServer.ok(new JSONObject().put("vcaptcha", 1).put("capt_type", 1).put("capt_token", token));
            }
        });
        r.route("/captcha/get", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                String token = String.valueOf(c.param("capt_token"));
                if (!r.captchas.containsKey(token)) {
                    return StubServer.fail(26001, "验证已失效");
                }
                int x = PIECE + r.random.nextInt(IMG_W - 3 * PIECE), y = r.random.nextInt(IMG_H - PIECE);
                r.captchas.put(token, x);
                return StubServer.ok(pieces(x, y).put("y", y));
            }
        });
        r.route("/captcha/verify", new Handler() {
            MockResponse handle(StubServer.Call c) throws Exception {
                String token = String.valueOf(c.param("capt_token"));
                Integer x = r.captchas.get(token);
                if (x == null) {
                    return StubServer.fail(26001, "验证已失效");
                }
                float slid = Float.parseFloat(c.param("distance")) * IMG_W / Float.parseFloat(c.param("width"));
                r.captchas.put(token, -1);
                if (x < 0 || Math.abs(slid - x) > TOLERANCE) {
                    return StubServer.fail(4013, "验证失败，请重试");
                }
                r.passed.add(token);
                return StubServer.ok(new JSONObject().put("capt_token", token));
            }
        });
    }

    private abstract static class Handler {
        abstract MockResponse handle(StubServer.Call c) throws Exception;
    }

    /** Every call must be signed as RequestParams.signParams signs it. */
    private void route(String path, final Handler h) {
        server.signedRoute(path, new StubServer.Route() {
            @Override
            public MockResponse handle(StubServer.Call c) throws Exception {
                return h.handle(c);
            }
        });
    }

    private MockResponse phoneLogin(String mobile) {
        for (Account a : accounts.values()) {
            if (mobile.equals(a.mobile)) {
                return login(a, false);
            }
        }
        Account a = addAccount(mobile, secret(8), mobile, "2");
        a.vname = mask(mobile);
        return login(a, true);
    }

    /** The login answer LoginManager.completeLogin reads; u_info is encrypted with the app key. */
    private MockResponse login(Account a, boolean isReg) {
        try {
            String token = "at_" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, a.uname);
            RealNameRoutes rn = RealNameRoutes.of(server);
            JSONObject u = new JSONObject().put("uid", a.uid).put("uname", a.uname).put("vname", a.vname)
                    .put("reg_type", a.regType).put("is_reg", String.valueOf(isReg))
                    .put("bind_info", new JSONObject().put("mobile", mask(a.mobile)).put("email", mask(a.email)).toString())
                    .put("id_card", rn.idCard(a.uid, token));
            if (!a.ownPwd) {
                u.put("mpwd", a.pwd);
            }
            JSONObject data = new JSONObject().put("access_token", token)
                    .put("u_info", CipherUtils.encrypt(u.toString(), appKey))
                    .put("float_icon", new JSONObject().put("full", server.baseUrl() + "page/float_full.png")
                            .put("left", server.baseUrl() + "page/float_left.png").put("right", server.baseUrl() + "page/float_right.png").toString());
            if (rn.appActive() != null) {
                data.put("app_active", rn.appActive());
            }
            JSONObject dialog = new JSONObject();
            if (resultPage != null) {
                dialog.put("logined", new JSONObject().put("state", "1").put("url", resultPage));
            }
            if (askMobileBind && a.mobile.isEmpty()) {
                dialog.put("mobile_bind", new JSONObject().put("state", 1));
            }
            if (dialog.length() > 0) {
                data.put("dialog", dialog);
            }
            return StubServer.ok(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Account byToken(StubServer.Call c) {
        String uname = tokens.get(String.valueOf(c.param("access_token")));
        return uname == null ? null : accounts.get(uname);
    }

    private boolean captchaPassed(String action, StubServer.Call c) {
        return !captchaActions.contains(action) || passed.remove(String.valueOf(c.param("capt_token")));
    }

    private boolean useCode(String target, String code) {
        return code != null && code.equals(codes.get(target)) && codes.remove(target) != null;
    }

    private JSONObject decrypt(String text) throws Exception {
        String plain = text == null ? "" : CipherUtils.decrypt(text, appKey);
        return new JSONObject(plain.isEmpty() ? "{}" : plain);
    }

    private String secret(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        return b.toString();
    }

    private static String mask(String s) {
        if (s == null || s.length() < 7) {
            return s == null ? "" : s;
        }
        return s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    /** A plain background with the piece's hole at (x, y), and the piece alone on a clear strip as high as it. */
    private static JSONObject pieces(int x, int y) throws Exception {
        BufferedImage bg = new BufferedImage(IMG_W, IMG_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bg.createGraphics();
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, IMG_W, IMG_H);
        g.setColor(new Color(0x455A64));
        g.fillRect(x, y, PIECE, PIECE);
        BufferedImage block = new BufferedImage(PIECE, IMG_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D p = block.createGraphics();
        p.setColor(new Color(0x1E88E5));
        p.fillRect(0, y, PIECE, PIECE);
        return new JSONObject().put("bg", png(bg)).put("block", png(block));
    }

    private static String png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
