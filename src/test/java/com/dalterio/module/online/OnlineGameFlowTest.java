package com.dalterio.module.online;

import android.Manifest;
import android.app.Activity;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.login.AccountStore;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.model.MAppConfig;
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
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online session as a game drives it through MsdkManager after a login. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameFlowTest {

    private StubServer s;
    private OnlineRoutes o;
    private Activity activity;
    private MsdkManager msdk;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final HashMap<String, String> role = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        s = StubServer.start();
        o = OnlineRoutes.of(s);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkConfig.reset();
        OnLineManager.instance = null;
        WebSocketClient.instance = null;
        OnLineManager.PING_MSG = OnLineManager.PING_MSG_TYPE_1;
        role.put("roleId", "r1");
        role.put("roleName", "勇者");
        role.put("roleLevel", "10");
        role.put("serverId", "s1");
        role.put("serverName", "一服");
        role.put("timeCreate", "1700000000");
        initAndLogin();
    }

    @After
    public void tearDown() throws Exception {
        msdk.logoutRoleOnline();
        awaitClosed();
        s.shutdown();
    }

    // J25
    @Test
    public void enteredRoleKeepsSessionWithDurationHeartbeatAndIdCardQuery() throws Exception {
        SdkConfig.idQueryPending = true;
        msdk.roleEnterGame(role);
        awaitMsgs("start_record_app_duration", 1);
        assertEquals(1, o.connects);
        assertEquals(0, o.refused);
        assertEquals(1, o.received("start_query_idcard_authentication").size());
        assertTrue(o.signedOk(o.received("start_record_app_duration").get(0)));
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (StubServer.Call c : s.requests("/track/event")) {
                    if ("session_start".equals(c.param("action"))) {
                        return true;
                    }
                }
                return false;
            }
        });

        msdk.onStop();
        awaitMsgs("stop_record_app_duration", 1);
        assertEquals(0, o.received("ping").size());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        awaitMsgs("ping", 1);
        assertEquals("2", o.received("ping").get(0).getString("type"));
        msdk.onResume();
        awaitMsgs("start_record_app_duration", 2);

        msdk.logoutRoleOnline();
        assertFalse(OnLineManager.getInstance().isConnected());
        awaitClosed();
        msdk.onlineGameRole(activity);
        awaitMsgs("start_record_app_duration", 3);
        assertEquals(2, o.connects);
    }

    // J27
    @Test
    public void chatLevelUpAndRenameReachTheSessionSigned() throws Exception {
        msdk.roleEnterGame(role);
        awaitMsgs("start_record_app_duration", 1);
        HashMap<String, String> chat = new HashMap<>();
        chat.put("where", "1");
        chat.put("guild_id", "g1");
        chat.put("message", "你好");
        chat.put("role_level", "10");
        chat.put("vip", "0");
        chat.put("pay", "0");
        chat.put("chat_timestamp", "1700000000");
        msdk.submitChatData(chat);
        role.put("roleLevel", "11");
        role.put("timeLevelUp", "1700000100");
        msdk.roleUpgrade(role);
        role.put("roleName", "新名字");
        msdk.roleUpdate(role);
        awaitMsgs("role_rename", 1);
        JSONObject sent = o.received("chat").get(0);
        JSONObject level = o.received("level_up").get(0);
        final JSONObject rename = o.received("role_rename").get(0);
        // the acks are handled in order, so the chat report is cleared once the last one is
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rename.getString("msg_id").equals(OnLineManager.getInstance().getConnectResponse().getMsgId());
            }
        });
        assertEquals("你好", sent.getJSONObject("data").getString("message"));
        assertEquals("11", level.getJSONObject("data").getString("role_level"));
        assertEquals("新名字", rename.getJSONObject("data").getString("role_name"));
        assertTrue(o.signedOk(sent) && o.signedOk(level) && o.signedOk(rename));
    }

    private void initAndLogin() throws Exception {
        AccountPrefs.setPrivacyAgreed(activity, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        msdk = new MsdkManager();
        msdk.doInit(activity, "test", (SJoyMsdkCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SJoyMsdkCallback.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        calls.add(m.getName());
                        return null;
                    }
                }));
        awaitCall("onInitSuccess");
        LoginRoutes.of(s).addAccount("player01", "secret1", "", "1");
        RealNameRoutes.of(s).prompt = "0";
        AccountInfo info = new AccountInfo();
        info.setUserName("player01");
        info.setAccountName("player01");
        info.setPassword("secret1");
        AccountStore.saveAccount(activity, info);
        AccountRecords.saveLocal(activity, info);
        MAppConfig.initConfig(activity).setAuto_login("1");
        msdk.userLogin(activity);
        awaitCall("onLoginSuccess");
    }

    /** Login dialogs wait on the clock, so the clock runs here. */
    private void awaitCall(final String name) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!calls.contains(name)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private void awaitMsgs(final String action, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return o.received(action).size() >= count;
            }
        });
    }

    private void awaitClosed() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !o.open;
            }
        });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
