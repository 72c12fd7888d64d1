/*
 * Robolectric tests of MsdkManager against the StubServer's msdk, login and real-name routes, with
 * ChannelPlatform recording what reaches a channel in its static calls list. setUp grants the
 * phone permission, clears ChannelPlatform.calls, sets login type "3" with auto login off and
 * makes a fresh MsdkManager. tearDown clears the platform class and debug flag and dismisses
 * LoginManager's dialogs, because MAppConfig and LoginManager state outlive a test. The private
 * initSdk(boolean) picks the SDK's own platform or ChannelPlatform before the shared init, and
 * channelLogin builds on it. Tests that call one API twice put later() in between to stay past the
 * SDK's 300 ms gap.
 */
package com.dalterio.msdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.common.DebugDialog;
import com.dalterio.module.common.IdVerifyDialog;
import com.dalterio.module.common.NoticeDialog;
import com.dalterio.module.login.LoginDialog;
import com.dalterio.module.login.LoginManager;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.module.pay.PayActivity;
import com.dalterio.module.services.ServicesBase;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.adapter.PlatformAdapter;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.msdk.model.MacBean;
import com.dalterio.msdk.platform.SelfPlatform;
import com.dalterio.stub.channel.ChannelPlatform;
import com.dalterio.stub.server.MsdkRoutes;
import com.dalterio.stub.server.RealNameRoutes;
import com.dalterio.stub.server.StubServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's entry MsdkManager against the stand-in server: init and the privacy notice,
 * login/switch/logout wiring and the notice bar, role events, exit, extends calls, uid and
 * lifecycle and the channel flow through the stand-in channel platform.
 */
@RunWith(RobolectricTestRunner.class)
public class MsdkManagerTest extends ServicesBase {

    /** A valid adult ID number, for channel users who pay. */
    private static final String ADULT_ID = "11010519491231002X";

    /**
     * The server's msdk routes: tests set fields such as noticeState, noticeFailures,
     * createTimeFailures and devicePay to steer the replies, and read smsKey and channelOrders
     * back.
     */
    private MsdkRoutes msdkRoutes;

    @Before
    public void setUp() {
        msdkRoutes = MsdkRoutes.of(server);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The list is static, so it is cleared for every test.
        ChannelPlatform.calls.clear();
        MAppConfig.initConfig(activity).setLogin_type("3");
        MAppConfig.initConfig(activity).setAuto_login("0");
        msdk = new MsdkManager();
    }

    @After
    public void tearDown() {
        MAppConfig.initConfig(activity).setPlatform_class("");
        MAppConfig.initConfig(activity).setDebug(false);
        LoginManager.getInstance().dismissAllDialogs();
    }

    /** A second doInit within 300 ms fails; the notice is confirmed, the session reset, activation tracked, server init and the own platform's init succeed. */
    @Test
    public void initAfterNoticeAndTooFastSecondInit() {
        // A uid is seeded so the test can show that init clears the session.
        SdkConfig.uid = "old";
        msdk.doInit(activity, "test", recorder());
        // The second call comes within 300 ms and fails at once; it is the only callback so far,
        // because the first init is still waiting on the notice.
        msdk.doInit(activity, "test", recorder());
        assertEquals(Arrays.asList("onInitFail:init fail. api call fast."), calls);
        // Privacy is not yet agreed, so the first init shows the notice; confirming it records the
        // agreement.
        confirm(awaitDialog(NoticeDialog.class), "rsdk_svc_confirm");
        awaitCall("onInitSuccess");
        assertTrue(AccountPrefs.isPrivacyAgreed(activity));
        // The sms key comes from the server's init reply.
        assertEquals(msdkRoutes.smsKey, SdkConfig.smsKey);
        assertTrue(PlatformAdapter.mPlatform instanceof SelfPlatform);
        // The notice is fetched once.
        assertEquals(1, server.requests("/msdk/notice").size());
        assertNull(SdkConfig.uid);
        awaitEvent("active", null, null);
    }

    /** State 0 inits without a notice; a failed fetch, or one that is not JSON, is retried after 2 s and its state read; two failures show the default notice. */
    @Test
    public void noticeStatesAndRetries() {
        // State 0 means no notice: init succeeds and privacy stays unagreed.
        msdkRoutes.noticeState = 0;
        msdk.doInit(activity, "test", recorder());
        awaitCall("onInitSuccess");
        assertFalse(AccountPrefs.isPrivacyAgreed(activity));

        msdkRoutes.noticeState = 1;
        // One failure: the failed fetch plus its retry after 2 s, added to the first init's single
        // fetch, give the 3 requests counted below.
        msdkRoutes.noticeFailures = 1;
        calls.clear();
        later();
        msdk.doInit(activity, "test", recorder());
        NoticeDialog d = awaitDialog(NoticeDialog.class);
        assertEquals(3, server.requests("/msdk/notice").size());
        assertEquals(msdkRoutes.noticeContent, text(d, "rsdk_svc_content"));
        // While the notice shows, the game has had no callback.
        assertTrue(calls.isEmpty());
        confirm(d, "rsdk_svc_confirm");
        awaitCall("onInitSuccess");

        AccountPrefs.setPrivacyAgreed(activity, false);
        // With two failures the fetch and its retry both fail, so the dialog shows the default
        // text, which contains the rsdk_notice_privacy string.
        msdkRoutes.noticeFailures = 2;
        later();
        msdk.doInit(activity, "test", recorder());
        d = awaitDialog(NoticeDialog.class);
        assertTrue(text(d, "rsdk_svc_content").contains(ResUtils.getString("rsdk_notice_privacy", activity)));

        d.dismiss();
        final int fetched = server.requests("/msdk/notice").size();
        // The first notice fetch after this point gets HTML, which is not JSON; the retry gets
        // JSON with state 1, whose content must be shown.
        server.route("/msdk/notice", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                return server.requests("/msdk/notice").size() == fetched + 1 ? StubServer.raw("<html>busy</html>")
                        : StubServer.ok(new JSONObject().put("state", 1).put("title", "公告").put("content", "重试后的公告"));
            }
        });
        later();
        msdk.doInit(activity, "test", recorder());
        assertEquals("重试后的公告", text(awaitDialog(NoticeDialog.class), "rsdk_svc_content"));
    }

    /** A login before init is replayed after it, its dialog showing the server's notice; switch cancel fails the switch; logout reaches the game and a later login becomes a switch. */
    @Test
    public void loginSwitchLogoutWiring() {
        // A login before init does nothing yet; once doInit completes it is replayed and the login
        // dialog opens.
        msdk.userLogin(activity);
        AccountPrefs.setPrivacyAgreed(activity, true);
        msdkRoutes.topScrollTitle = "停服维护";
        msdk.doInit(activity, "test", recorder());
        // The dialog's notice line must begin with the server's topScrollTitle.
        assertTrue(text(awaitDialog(LoginDialog.class), "rdsk_user_ml_notice_tv").startsWith("停服维护"));
        assertTrue(LoginManager.getInstance().isLoginFlow());

        LoginManager.getInstance().dismissAllDialogs();
        msdk.userSwitch(activity);
        awaitDialog(LoginDialog.class);
        // Cancelling through the bind callback ends the switch with onUserSwitchFail and
        // "switch_cancel".
        LoginManager.getInstance().getBindCallback().onCancel("cancel");
        assertTrue(calls.contains("onUserSwitchFail:switch_cancel"));

        SdkConfig.uid = "100001";
        // Logout reaches the game as onLogoutSuccess and clears the uid.
        LoginManager.getInstance().logout();
        awaitCall("onLogoutSuccess");
        assertNull(SdkConfig.uid);
        LoginManager.getInstance().dismissAllDialogs();
        later();
        msdk.userLogin(activity);
        awaitDialog(LoginDialog.class);
        // After a logout, the next userLogin runs in the bind flow, the same way a switch does.
        assertTrue(LoginManager.getInstance().isBindFlow());
    }

    /** Role events before login are dropped; after it the create time is queried (one retry), kept, tracked and handed on; debug asks first. */
    @Test
    public void roleEvents() {
        HashMap<String, String> role = role();
        // Before login the event is dropped: even after 100 ms of looper time no create time is
        // queried.
        msdk.roleEnterGame(role);
        channelLogin();
        idle(100);
        assertTrue(server.requests("/role/create_time").isEmpty());

        // One failed create-time query is retried once, giving 2 requests.
        msdkRoutes.createTimeFailures = 1;
        msdk.roleEnterGame(role);
        await(has(ChannelPlatform.calls, "enter r1"));
        assertEquals(2, server.requests("/role/create_time").size());
        assertEquals("r1", AccountPrefs.getRoleId(activity));
        // The queried create time is written back into the caller's role map.
        assertFalse(role.get("timeCreate").isEmpty());
        awaitEvent("role", null, null);

        // With debug on, a DebugDialog shows first and nothing reaches the channel until it is
        // confirmed.
        MAppConfig.initConfig(activity).setDebug(true);
        ChannelPlatform.calls.clear();
        msdk.roleEnterGame(role);
        DebugDialog d = awaitDialog(DebugDialog.class);
        idle(100);
        assertTrue(ChannelPlatform.calls.isEmpty());
        confirm(d, "rsdk_svc_confirm");
        await(has(ChannelPlatform.calls, "enter r1"));
    }

    /** Before init a local dialog exits; then the SDK's exit (show_exit 1) or the system dialog (show_exit 0). */
    @Test
    public void exitPaths() {
        msdk.doInit(activity, "test", recorder());
        // The notice is still open, so init has not finished when exit is asked for.
        awaitDialog(NoticeDialog.class);
        msdk.doExitGame(activity);
        AlertDialog d = awaitAlert();
        // Before init the local exit dialog shows, with "是的" as its positive button; clicking it
        // reports onExitGameSuccess and nothing else.
        assertEquals("是的", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Arrays.asList("onExitGameSuccess"), calls);

        // The SDK's own platform, without the channel.
        initSdk(false);
        msdk.doExitGame(activity);
        d = awaitAlert();
        // After init the SDK's exit dialog shows, with "退出游戏" as its positive button.
        assertEquals("退出游戏", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCall("onExitGameSuccess");

        MacBean config = new MacBean();
        // A new MacBean replaces the platform config, and exit falls back to the dialog with "是的";
        // its negative button reports onExitGameFail.
        PlatformAdapter.mPlatform.setPlatformConfig(config);
        calls.clear();
        later();
        msdk.doExitGame(activity);
        d = awaitAlert();
        assertEquals("是的", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(Arrays.asList("onExitGameFail"), calls);
    }

    /** Extends info needs a login, the extends API only init; both reach the platform. */
    @Test
    public void extendsCallsReachPlatform() {
        // Init on the channel platform but with no login yet.
        initSdk(true);
        msdk.submitExtendsInfo("e1", role());
        Bundle b = new Bundle();
        b.putString("action", "a1");
        msdk.callExtendsAPI(b);
        await(has(ChannelPlatform.calls, "api a1"));
        // Once the API call has reached the platform, the extends info sent before it is still
        // absent, because it needs a login.
        assertFalse(ChannelPlatform.calls.contains("extends e1"));
        msdk.userLogin(activity);
        awaitCall("onLoginSuccess");
        msdk.submitExtendsInfo("e1", role());
        await(has(ChannelPlatform.calls, "extends e1"));
    }

    /** getUid only when logged in; lifecycle sets the ping type and reaches the platform; 8881234 finishes and exits. */
    @Test
    public void uidLifecycleAndExitCode() {
        // Before login getUid gives an empty string, not null.
        assertEquals("", msdk.getUid());
        channelLogin();
        assertEquals(SdkConfig.uid, msdk.getUid());
        // The uid after a channel login begins with "ch".
        assertTrue(msdk.getUid().startsWith("ch"));

        msdk.onResume();
        // Resume sets type "1" in the shared static ping message, and stop sets type "2".
        assertTrue(OnLineManager.PING_MSG.contains("\"type\":\"1\""));
        msdk.onStop();
        assertTrue(OnLineManager.PING_MSG.contains("\"type\":\"2\""));
        // Request code 5 is not one the SDK handles itself, so it is passed on to the platform as
        // "permissions 5".
        msdk.onRequestPermissionsResult(5, new String[0], new int[0]);
        assertTrue(ChannelPlatform.calls.containsAll(Arrays.asList("resume", "permissions 5")));

        final int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        // The manager allows every check except exit, which records the status and throws, so
        // System.exit cannot end the JVM running the tests.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // 8881234 finishes the activity and calls System.exit(1); the thrown SecurityException
            // ends the call here, and the finally restores the old manager.
            msdk.onActivityResult(8881234, Activity.RESULT_CANCELED, null);
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(1, status[0]);
        assertTrue(activity.isFinishing());
    }

    /** The channel flow runs init, login, switch, pay (order, then unpaid) and exit (tracked as the logout) through the channel platform; a later init replays no switch. */
    @Test
    public void channelFlow() {
        channelLogin();
        later();
        msdk.userSwitch(activity);
        awaitCall("onUserSwitchSuccess");
        // A real-name record for the user lets the order pass the real-name check;
        // channelPayAsksRealName shows what happens without one.
        RealNameRoutes.of(server).setRecord(SdkConfig.uid, "1", "张三", ADULT_ID);
        msdk.userPay(activity, order("6"));
        awaitCall("onPayFail");
        // The channel leaves the order unpaid, so the last callback is onPayFail with
        // "channel_unpaid".
        assertEquals("onPayFail:channel_unpaid", calls.get(calls.size() - 1));
        // The server saw the order, with the game's money and the logged-in uid.
        assertEquals("6", msdkRoutes.channelOrders.get(0).get("money"));
        assertEquals(msdkRoutes.channelOrders.get(0).get("uid"), SdkConfig.uid);
        // The pay entry comes after init, login and switch, at index 3, and is reused to check the
        // whole sequence at the end.
        String payCall = ChannelPlatform.calls.get(3);
        assertTrue(payCall.startsWith("pay M"));
        msdk.doExitGame(activity);
        awaitCall("onExitGameSuccess");
        assertEquals(Arrays.asList("init", "login", "switch", payCall, "exit"), ChannelPlatform.calls);
        // The channel exit is tracked as a "run" event with action "logout".
        awaitEvent("run", "action", "logout");

        ChannelPlatform.calls.clear();
        later();
        msdk.doInit(activity, "test", recorder());
        await(has(ChannelPlatform.calls, "init"));
        // After 200 ms of looper time the new init must still be the only call: no earlier switch
        // is replayed.
        idle(200);
        assertEquals(Arrays.asList("init"), ChannelPlatform.calls);
    }

    /** A refused channel order (-5021..-5029) toasts and fails; a "device" order goes to the SDK pay page; neither reaches the channel. */
    @Test
    public void channelPayRefusedToasts() {
        channelLogin();
        // The server refuses money "-1"; the same reason is toasted and passed to onPayFail, and
        // the channel sees only init and login.
        msdk.userPay(activity, order("-1"));
        awaitCall("onPayFail");
        assertEquals("onPayFail:充值金额错误", call("onPayFail"));
        assertEquals("充值金额错误", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("init", "login"), ChannelPlatform.calls);
        // An order the server sends to the SDK's own pay page: unpaid there, and never the channel's.
        RealNameRoutes.of(server).setRecord(SdkConfig.uid, "1", "张三", ADULT_ID);
        // devicePay makes the server send the order to the SDK's own pay page instead of the
        // channel.
        MsdkRoutes.of(server).devicePay = true;
        later();
        calls.clear();
        msdk.userPay(activity, order("6"));
        PayActivity page = Robolectric.buildActivity(PayActivity.class, awaitStarted()).setup().get();
        page.findViewById(ResUtils.getId("rsdk_svc_confirm", page)).performClick();
        awaitCall("onPayFail");
        // The unpaid order on that page fails with "pay_fail", and the channel still sees nothing.
        assertEquals("onPayFail:pay_fail", call("onPayFail"));
        assertEquals(Arrays.asList("init", "login"), ChannelPlatform.calls);
    }

    /** A channel order by a user without a verified real name (-5014) opens IdVerifyDialog and fails, as does one while it shows; back closes it; once verified there, the next order reaches the channel. */
    @Test
    public void channelPayAsksRealName() {
        channelLogin();
        msdk.userPay(activity, order("6"));
        // No real-name record exists, so the order opens IdVerifyDialog and fails.
        IdVerifyDialog first = awaitDialog(IdVerifyDialog.class);
        awaitCall("onPayFail");
        calls.clear();
        later();
        // A second order while the dialog shows fails as well.
        msdk.userPay(activity, order("6"));
        awaitCall("onPayFail");
        // Back closes the dialog; the next order then opens a new instance.
        first.onBackPressed();
        idle(100);
        assertFalse(first.isShowing());
        later();
        msdk.userPay(activity, order("6"));
        final IdVerifyDialog d = awaitDialog(IdVerifyDialog.class);
        assertTrue(d != first);
        assertEquals(Arrays.asList("init", "login"), ChannelPlatform.calls);
        ((EditText) d.findViewById(ResUtils.getId("rsdk_common_vi_name_input_et", activity))).setText("李四");
        ((EditText) d.findViewById(ResUtils.getId("rsdk_common_vi_id_input_et", activity))).setText(ADULT_ID);
        // Verifying with a name and an adult ID closes the dialog, after which the next order
        // reaches the channel.
        confirm(d, "rsdk_common_vi_verify_now_btn");
        await(new Cond() {
            public boolean holds() {
                return !d.isShowing();
            }
        });
        later();
        msdk.userPay(activity, order("6"));
        await(has(ChannelPlatform.calls, "pay M"));
    }

    // ---- helpers ----

    private void initSdk(boolean channel) {
        // An empty platform class selects the SDK's own platform; calls is cleared so only this
        // init's callbacks are read.
        MAppConfig.initConfig(activity).setPlatform_class(channel ? ChannelPlatform.class.getName() : "");
        calls.clear();
        initSdk();
    }

    private void channelLogin() {
        initSdk(true);
        msdk.userLogin(activity);
        awaitCall("onLoginSuccess");
    }

    /**
     * Role infos shared by the role, extends and channel tests; roleEnterGame writes timeCreate
     * back into this map.
     */
    private static HashMap<String, String> role() {
        HashMap<String, String> role = new HashMap<>();
        role.put("roleId", "r1");
        role.put("roleName", "hero");
        role.put("roleLevel", "1");
        role.put("serverId", "s1");
        role.put("serverName", "one");
        return role;
    }

    /**
     * Waits until the latest AlertDialog exists and is showing.
     */
    private AlertDialog awaitAlert() {
        await(new Cond() {
            public boolean holds() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The id is resolved against the activity's resources and clicked inside the dialog.
     */
    private void confirm(Dialog d, String id) {
        d.findViewById(ResUtils.getId(id, activity)).performClick();
    }

    private String text(Dialog d, String id) {
        return ((TextView) d.findViewById(ResUtils.getId(id, activity))).getText().toString();
    }

    /**
     * Advances only main-looper time, with no wall-clock wait, so work on other threads may not
     * have finished; the tests use it before checking that something did not happen.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
