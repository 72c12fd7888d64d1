/*
 * Robolectric tests of real-name verification and activation as the SDK shows them to a game
 * through MsdkManager, against a stub server whose RealNameRoutes holds each uid's real-name
 * record and switches such as the prompt, force, verify type and activation requirement. Every
 * test starts a fresh server and Activity, resets SdkConfig, then drives the SDK's dialogs by
 * resource id name: login and switchTo fill the login page, shown waits for a dialog holding a
 * given view, and tipsQuery finds the verify tips window among the window manager's views. The
 * game callback is a dynamic proxy that records each call into calls, which has scans by prefix.
 * await polls a Cond while moving the main looper 20 ms per step, so delays posted by the SDK run
 * out.
 */
package com.dalterio.module.realname;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.os.Bundle;

import com.dalterio.framework.callback.RSCertificationCallback;
import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.common.ActiveDialog;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.common.IdVerifyDialog;
import com.dalterio.module.common.OutlineTipsDialog;
import com.dalterio.module.common.active.VerifyManager;
import com.dalterio.module.login.LoginManager;
import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.stub.channel.ChannelPlatform;
import com.dalterio.stub.server.LoginRoutes;
import com.dalterio.stub.server.OnlineRoutes;
import com.dalterio.stub.server.RealNameRoutes;
import com.dalterio.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Real name and activation against the stand-in server: the prompt after login, the real-name
 * page, the verify tips window, the activation code and the certification calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    /**
     * ID fixtures: GOOD_ID passes the checks, BAD_ID is rejected by both the real-name page and
     * the channel dialog, and MINOR_ID is the record for the minor's login.
     */
    static final String GOOD_ID = "11010519491231002X";
    static final String BAD_ID = "110105194912310021";
    static final String MINOR_ID = "110105201501011239";

    /**
     * Started anew in setUp and shut down in tearDown, so no routes or records carry over between
     * tests.
     */
    private StubServer server;
    /**
     * Real-name routes of this test's server: per-uid records set by setRecord, plus the
     * verifyType, prompt, force and activeRequired switches.
     */
    private RealNameRoutes rn;
    private Activity activity;
    /**
     * JUnit creates a test instance per test, so each test gets its own MsdkManager.
     */
    private final MsdkManager msdk = new MsdkManager();
    /** Each SJoyMsdkCallback call as "name" or "name:firstArg". */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * A condition polled by await.
     */
    interface Cond {
        boolean holds();
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        rn = RealNameRoutes.of(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MsdkManager.sContext = activity;
        // An empty platform class selects the SDK's own flow; channelVerifyDialogBinds sets a
        // channel class instead.
        MAppConfig.initConfig(activity).setPlatform_class("");
        MAppConfig.initConfig(activity).setLogin_type("3");
        MAppConfig.initConfig(activity).setAuto_login("0");
        // Reset first, so the uid, token and verify type set next are not cleared.
        SdkConfig.reset();
        SdkConfig.uid = "u1";
        SdkConfig.accessToken = "t1";
        SdkConfig.verifyType = "1";
        // A session for the tests that start after login: the stand-in links token t1 to user u1.
        rn.idCard("u1", "t1");
    }

    @After
    public void tearDown() {
        // Dialogs are dismissed and the online service disposed before the server stops.
        LoginManager.getInstance().dismissAllDialogs();
        OnLineManager.getInstance().disposeService(activity);
        server.shutdown();
    }

    /** A forced prompt holds the login; the page (type "2": phone and SMS code) verifies, then logs out. */
    @Test
    public void forcedPromptVerifiesAndLogsOut() throws Exception {
        rn.verifyType = "2";
        LoginRoutes.Account a = login(null, null);
        Dialog prompt = shown("rsdk_rn_confirm2_ok_btn");
        // The later button is gone, so the prompt cannot be put off.
        assertEquals(View.GONE, view(prompt, "rsdk_rn_confirm2_later_btn").getVisibility());
        view(prompt, "rsdk_rn_confirm2_ok_btn").performClick();
        Dialog page = shown("rsdk_fw_iv_now_btn");
        ((EditText) view(page, "rsdk_fw_iv_phone_et")).setText("13800138000");
        ((EditText) view(page, "rsdk_fw_iv_name_et")).setText("张三");
        ((EditText) view(page, "rsdk_fw_iv_id_et")).setText(GOOD_ID);
        view(page, "rsdk_fw_authcode_btn").performClick();
        await(toast("验证码已发送"));
        // The code button stays disabled after sending.
        assertFalse(view(page, "rsdk_fw_authcode_btn").isEnabled());
        ((EditText) view(page, "rsdk_fw_iv_authcode_et")).setText(rn.smsCode("13800138000"));
        view(page, "rsdk_fw_iv_now_btn").performClick();
        // Confirming the result dialog leads to the logout awaited next.
        view(shown("rsdk_common_confirm_btn"), "rsdk_common_confirm_btn").performClick();
        await(has("onLogoutSuccess"));
        // The held login never reached onLoginSuccess and the prompt is gone.
        assertFalse(prompt.isShowing() || has("onLoginSuccess").holds());
        // The server now has status "1" for the account.
        assertEquals("1", rn.status(a.uid));
    }

    /** id_confirm 3 shows the recorded name and ID; confirming goes on with the login. */
    @Test
    public void idInfoPromptConfirms() throws Exception {
        login("3", GOOD_ID);
        Dialog info = shown("rsdk_rn_confirm2_id_tv");
        assertEquals("姓名：张三", text(info, "rsdk_rn_confirm2_name_tv"));
        view(info, "rsdk_rn_confirm2_ok_btn").performClick();
        await(has("onLoginSuccess"));
    }

    /** A verified minor under a login limit gets the outline tips from the server. */
    @Test
    public void minorGetsOutlineTips() throws Exception {
        login("1", MINOR_ID);
        await(has("onLoginSuccess"));
        Dialog tips = shown("rsdk_common_platform_outline_content");
        assertTrue(tips instanceof OutlineTipsDialog);
        // The title is filled in after the dialog appears, so it is polled.
        await(new Cond() {
            public boolean holds() {
                return text(tips, "rsdk_common_platform_outline_title").equals("防沉迷提示");
            }
        });
    }

    /** A blank name toasts; a bad check digit marks the ID field (4015), a name with digits the name field (4022). */
    @Test
    public void pageMarksFieldErrors() throws Exception {
        Dialog page = openPage();
        // A name of one space counts as blank and only toasts.
        submit(page, " ", GOOD_ID);
        await(toast("请输入您的姓名！"));
        submit(page, "张三", BAD_ID);
        // Field errors show through the page's pre-draw pass, which visible runs by hand.
        await(visible(page, "rsdk_fw_iv_id_error_tv"));
        assertEquals("请输入正确的身份证号码", text(page, "rsdk_fw_iv_id_error_tv"));
        submit(page, "张3", GOOD_ID);
        await(visible(page, "rsdk_fw_iv_name_error_tv"));
        // No failed submit changes the record or sets realNameVerified.
        assertEquals("0", rn.status("u1"));
        assertFalse(SdkConfig.realNameVerified);
    }

    /** Pending review: the login's prompt opens the page in query mode, filled from the review's id info; a "3" answer shows it for confirmation. */
    @Test
    public void pendingPageQueriesResult() throws Exception {
        rn.prompt = "3";
        rn.force = "1";
        LoginRoutes.Account a = login(null, null);
        Dialog prompt = shown("rsdk_rn_confirm2_ok_btn");
        // The record is set to "2" after the prompt is up, so the page's query finds it.
        rn.setRecord(a.uid, "2", "张三", GOOD_ID);
        view(prompt, "rsdk_rn_confirm2_ok_btn").performClick();
        final Dialog page = shown("rsdk_fw_iv_now_btn");
        await(new Cond() {
            public boolean holds() {
                return text(page, "rsdk_fw_iv_id_et").equals(GOOD_ID);
            }
        });
        assertEquals("张三", text(page, "rsdk_fw_iv_name_et"));
        // In query mode the filled name cannot be edited.
        assertFalse(view(page, "rsdk_fw_iv_name_et").isEnabled());
        // Set to "3" before the tap, so the page's query gets the confirm answer.
        rn.setRecord(a.uid, "3", "张三", GOOD_ID);
        view(page, "rsdk_fw_iv_now_btn").performClick();
        await(new Cond() {
            public boolean holds() {
                // Waits for the page to be replaced by a new dialog.
                return ShadowDialog.getLatestDialog() != page && !page.isShowing();
            }
        });
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof ConfirmDialog2 && info.isShowing());
        assertEquals("身份证号：" + GOOD_ID, text(info, "rsdk_rn_confirm2_id_tv"));
        // Once answered, the query is no longer pending.
        assertFalse(SdkConfig.idQueryPending);
    }

    /** A login in review shows the tips window, hidden while the game is paused; its query acts on id_confirm 2 (still pending), 1 (verified), 3 (confirm); after the game's onDestroy the window and its dialogs follow the new Activity. */
    @Test
    public void tipsWindowActsOnIdConfirm() throws Exception {
        VerifyManager vm = VerifyManager.getInstance();
        // Starts from a released VerifyManager, so the window is created for this login.
        vm.release();
        LoginRoutes.Account a = login("2", GOOD_ID);
        await(has("onLoginSuccess"));
        msdk.onPause();
        // While the game is paused the window is hidden and no query button is found.
        assertNull(tipsQuery());
        msdk.onResume();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        String[] toasts = {"实名信息审核中，请稍后再查询", "实名认证成功", "您的实名信息需要确认"};
        String[] states = {"2", "1", "3"};
        for (int i = 0; i < 3; i++) {
            // Example: i=0 with "2" keeps verifyRequired true; i=1 with "1" clears it; i=2 with
            // "3" leaves it false and ends on ConfirmDialog2.
            if (i > 0) {
                // A new window each time: taps on one window are at least 3 s apart.
                SdkConfig.verifyRequired = true;
                // onDestroy then init on other moves the window and its later dialogs onto the
                // second Activity.
                msdk.onDestroy();
                vm.init(other);
                msdk.onResume();
            }
            rn.setRecord(a.uid, states[i], "张三", GOOD_ID);
            tipsQuery().performClick();
            await(toast(toasts[i]));
            assertEquals(i == 0, SdkConfig.verifyRequired);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog2);
        assertTrue(((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == other);
        // One verify_result request per tap.
        assertEquals(3, server.requests("/user/verify_result").size());
    }

    /** A switch ends the old session's tips window; a new account in review gets its own. */
    @Test
    public void tipsWindowEndsAtSwitch() throws Exception {
        VerifyManager.getInstance().release();
        login("2", GOOD_ID);
        await(has("onLoginSuccess"));
        assertTrue(tipsQuery() != null);
        // Switching to a verified account removes the window.
        switchTo("1");
        assertNull(tipsQuery());
        Thread.sleep(320);
        switchTo("2");
        // The account in review gets a window of its own.
        assertTrue(tipsQuery() != null);
    }

    /** An activation-required login shows ActiveDialog; no code passes it and the login stays held. */
    @Test
    public void activationNeverGranted() throws Exception {
        rn.activeRequired = true;
        login("1", GOOD_ID);
        // The login is held behind ActiveDialog.
        Dialog d = shown("rsdk_rn_active_code_et");
        assertTrue(d instanceof ActiveDialog);
        ((EditText) view(d, "rsdk_rn_active_code_et")).setText("RS-2024-0001");
        view(d, "rsdk_rn_active_btn").performClick();
        await(toast("激活码无效"));
        // Back does not close the dialog.
        d.onBackPressed();
        assertTrue(d.isShowing());
        assertFalse(has("onLoginSuccess").holds());
    }

    /** Own flow: no platform support; the optional prompt's "later" reports unverified; server info once verified. */
    @Test
    public void certificationCalls() throws Exception {
        LoginRoutes.Account a = login("0", null);
        await(has("onLoginSuccess"));
        // The own flow reports support for neither the certification page nor certification info.
        assertFalse(msdk.isSupportCertificationPage() || msdk.isSupportCertificationInfo());
        final Bundle[] got = {null};
        final String[] failed = {null};
        msdk.showCertificationPage(new RSResultCallback() {
            public void onSuccess(Bundle b) {
                got[0] = b;
            }

            public void onFail(String msg) {
                failed[0] = msg;
            }
        });
        // The optional prompt's later button makes showCertificationPage fail with the unverified
        // message polled below.
        view(shown("rsdk_rn_confirm2_later_btn"), "rsdk_rn_confirm2_later_btn").performClick();
        await(new Cond() {
            public boolean holds() {
                return "未实名".equals(failed[0]);
            }
        });
        // Once the record is verified both queries succeed; failed[0] is reused as the second
        // callback's flag.
        rn.setRecord(a.uid, "1", "张三", GOOD_ID);
        msdk.getCertificationInfo(new RSResultCallback() {
            public void onSuccess(Bundle b) {
                got[0] = b;
            }

            public void onFail(String msg) {
            }
        });
        msdk.getVerifyUserInfo(new RSCertificationCallback() {
            public void onSuccess(Bundle b) {
                failed[0] = "verified";
            }

            public void onFailed(int code, String msg) {
            }
        });
        await(new Cond() {
            public boolean holds() {
                return got[0] != null && "verified".equals(failed[0]);
            }
        });
        // The info bundle's rs_verify_code is at least 18.
        assertTrue(got[0].getInt("rs_verify_code") >= 18);
    }

    /** Channel flow: the real-name push (2000) in a game session shows IdVerifyDialog; a bad ID keeps it open, a good one binds, and the next order pays through. */
    @Test
    public void channelVerifyDialogBinds() throws Exception {
        MAppConfig.initConfig(activity).setPlatform_class(ChannelPlatform.class.getName());
        init();
        msdk.userLogin(activity);
        await(has("onLoginSuccess"));
        HashMap<String, String> role = new HashMap<>();
        // Each role field gets its key plus "1" as value.
        for (String k : new String[]{"roleId", "roleName", "roleLevel", "serverId", "serverName"}) role.put(k, k + "1");
        msdk.roleEnterGame(role);
        await(new Cond() {
            public boolean holds() {
                return OnLineManager.getInstance().isConnected();
            }
        });
        // A push with code 2000 opens IdVerifyDialog on the channel flow.
        OnlineRoutes.of(server).push("notify_fcm_without_real_name_popup", new JSONObject().put("code", 2000));
        Dialog d = shown("rsdk_common_vi_verify_now_btn");
        assertTrue(d instanceof IdVerifyDialog);
        ((EditText) view(d, "rsdk_common_vi_name_input_et")).setText("李四");
        ((EditText) view(d, "rsdk_common_vi_id_input_et")).setText(BAD_ID);
        view(d, "rsdk_common_vi_verify_now_btn").performClick();
        await(toast("请输入正确的身份证号码"));
        // The bad ID only toasts; the dialog stays open.
        assertTrue(d.isShowing());
        ((EditText) view(d, "rsdk_common_vi_id_input_et")).setText(GOOD_ID);
        view(d, "rsdk_common_vi_verify_now_btn").performClick();
        await(toast("认证成功！"));
        assertFalse(d.isShowing());
        // The verification is the payer's: the order goes straight to the channel's pay.
        for (String k : new String[]{"order_no", "order_name", "role_id", "role_name", "role_level", "server_id", "server_name"}) role.put(k, k + "1");
        role.put("money", "6");
        msdk.userPay(activity, role);
        await(has("onPayFail"));
        // has matches by prefix, so the second check needs the channel_unpaid argument; the
        // message shows all recorded calls.
        assertTrue(calls.toString(), has("onPayFail:channel_unpaid").holds());
    }

    /** Inits the SDK and logs a new account in through the login page; a status presets its real name and turns the prompt off. */
    private LoginRoutes.Account login(String status, String idNumber) throws Exception {
        // The account name varies with nanoTime between calls.
        LoginRoutes.Account a = LoginRoutes.of(server).addAccount("rn" + System.nanoTime() % 100000, "secret1", "", "1");
        if (status != null) {
            rn.setRecord(a.uid, status, "张三", idNumber);
            // With a preset record the prompt is turned off, so tests then wait on onLoginSuccess
            // or on dialogs the record causes.
            rn.prompt = "0";
        }
        init();
        msdk.userLogin(activity);
        // Waits until the login page's button is shown before filling it.
        Dialog d = shown("rsdk_user_login_login_btn");
        ((EditText) view(d, "rsdk_user_login_user_name_et")).setText(a.uname);
        ((EditText) view(d, "rsdk_user_login_user_pwd_et")).setText("secret1");
        view(d, "rsdk_user_login_login_btn").performClick();
        return a;
    }

    /** Switches through the game's userSwitch to a new account with this real-name status. */
    private void switchTo(String status) throws Exception {
        LoginRoutes.Account a = LoginRoutes.of(server).addAccount("rn" + System.nanoTime() % 100000, "secret1", "", "1");
        rn.setRecord(a.uid, status, "张三", GOOD_ID);
        // Cleared so the awaited onUserSwitchSuccess is from this switch.
        calls.clear();
        msdk.userSwitch(activity);
        // The other-account option opens the login page used next.
        view(shown("rsdk_user_switch_other_tv"), "rsdk_user_switch_other_tv").performClick();
        Dialog d = shown("rsdk_user_login_login_btn");
        ((EditText) view(d, "rsdk_user_login_user_name_et")).setText(a.uname);
        ((EditText) view(d, "rsdk_user_login_user_pwd_et")).setText("secret1");
        view(d, "rsdk_user_login_login_btn").performClick();
        await(has("onUserSwitchSuccess"));
    }

    private void init() throws Exception {
        AccountPrefs.setPrivacyAgreed(activity, true);
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        msdk.doInit(activity, "test", (SJoyMsdkCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SJoyMsdkCallback.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        // Object's own methods are answered without recording: equals by identity,
                        // others with 0.
                        if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == args[0] : 0;
                        // Records the method name, plus ":" and the first argument when there are
                        // arguments.
                        calls.add(m.getName() + (args == null ? "" : ":" + args[0]));
                        return null;
                    }
                }));
        await(has("onInitSuccess"));
    }

    /** The query button of the shown verify tips window, or null. */
    private View tipsQuery() {
        View query = null;
        // Keeps the last window view holding the query button; null when none is shown.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (v.findViewById(id("rsdk_common_tips_verify_query_result_tv")) != null) query = v.findViewById(id("rsdk_common_tips_verify_query_result_tv"));
        }
        return query;
    }

    /** The showing dialog that holds a shown view with this id. */
    private Dialog shown(final String name) throws Exception {
        final Dialog[] found = {null};
        await(new Cond() {
            public boolean holds() {
                List<Dialog> all = ShadowDialog.getShownDialogs();
                // Looks from the newest dialog down and stops at the first showing one whose view
                // is shown.
                for (int i = all.size() - 1; i >= 0 && found[0] == null; i--) {
                    View v = view(all.get(i), name);
                    if (all.get(i).isShowing() && v != null && v.isShown()) found[0] = all.get(i);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private Cond has(final String call) {
        return new Cond() {
            public boolean holds() {
                // Prefix match, so "onPayFail" also matches "onPayFail:channel_unpaid".
                for (String c : calls) if (c.startsWith(call)) return true;
                return false;
            }
        };
    }

    private Dialog openPage() throws Exception {
        // A prompt built directly, with no login, whose OK button opens the page as the newest
        // dialog.
        new ConfirmDialog2(activity, true, null).show();
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        view(prompt, "rsdk_rn_confirm2_ok_btn").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void submit(Dialog page, String name, String idNumber) {
        ((EditText) view(page, "rsdk_fw_iv_name_et")).setText(name);
        ((EditText) view(page, "rsdk_fw_iv_id_et")).setText(idNumber);
        view(page, "rsdk_fw_iv_now_btn").performClick();
    }

    private int id(String name) {
        return ResUtils.getId(name, activity);
    }

    private View view(Dialog d, String name) {
        return d.findViewById(id(name));
    }

    private String text(Dialog d, String name) {
        return ((TextView) view(d, name)).getText().toString();
    }

    private Cond visible(final Dialog d, final String name) {
        return new Cond() {
            public boolean holds() {
                // Robolectric lays the dialog out but runs no pre-draw pass; run it as a frame would.
                view(d, name).getViewTreeObserver().dispatchOnPreDraw();
                return view(d, name).getVisibility() == View.VISIBLE;
            }
        };
    }

    private static Cond toast(final String text) {
        return new Cond() {
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Gives up after 5 s; each poll advances the main looper 20 ms and sleeps 20 ms, so
     * looper-timed steps move on as real time passes.
     */
    static void await(Cond cond) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
