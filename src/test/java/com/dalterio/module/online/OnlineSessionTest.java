/*
 * Robolectric tests of the online session that OnLineManager opens over a WebSocket to the stub
 * server, driven either directly or, after init and login, through MsdkManager calls made as a
 * game would make them. OnlineRoutes counts connects and records each action the client sends, and
 * it pushes notify messages back so the client's acks can be checked. Socket traffic runs on
 * OkHttp threads while timers and UI run on Robolectric's paused main looper, so each test
 * advances that looper by hand and polls with await until a condition holds. setUp clears the
 * static singletons and the ping type, and tearDown waits until the socket and its reader thread
 * are gone, so one test's session cannot leak into the next.
 */
package com.dalterio.module.online;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.common.MinorsLimitDialog;
import com.dalterio.module.control.SdkEvents;
import com.dalterio.module.control.state.NoticeState;
import com.dalterio.module.services.ServicesBase;
import com.dalterio.module.online.chat.ChatDataReporter;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.stub.server.OnlineRoutes;
import com.dalterio.stub.server.StubServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online session through OnLineManager, and as a game drives it through MsdkManager after a login. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSessionTest extends ServicesBase {

    /**
     * Per-test view of the stub server's session routes: connect and refusal counts, the open
     * flag, the messages received per action, and the push helpers.
     */
    private OnlineRoutes onlineRoutes;
    /**
     * The manager that getOrCreate builds in setUp, after its singleton has been cleared.
     */
    private OnLineManager online;
    /**
     * Role given to connect and roleEnterGame; tests change roleId, roleLevel and roleName between
     * calls to drive later messages.
     */
    private final HashMap<String, String> role = new HashMap<>();

    @Before
    public void setUp() {
        onlineRoutes = OnlineRoutes.of(server);
        SdkConfig.accessToken = "at-1";
        // These statics live for the whole JVM, so each test resets the ping message and both
        // singletons, or it would reuse the previous test's manager and socket.
        OnLineManager.PING_MSG = OnLineManager.PING_MSG_TYPE_1;
        OnLineManager.instance = null;
        WebSocketClient.instance = null;
        role.put("roleId", "r1");
        role.put("roleName", "勇者");
        role.put("roleLevel", "10");
        role.put("serverId", "s1");
        role.put("serverName", "一服");
        role.put("timeCreate", "1700000000");
        // as PlatformAdapter stores the role that enters the game
        AccountPrefs.setRoleId(activity, "r1");
        AccountPrefs.setRoleName(activity, "勇者");
        AccountPrefs.setRoleLevel(activity, "10");
        AccountPrefs.setServerId(activity, "s1");
        AccountPrefs.setServerName(activity, "一服");
        // getOrCreate now builds a new manager because instance was nulled just above.
        online = OnLineManager.getOrCreate(new SdkEvents());
    }

    @After
    public void tearDown() throws Exception {
        // getInstance reaches whichever manager the test left behind, including one created
        // through msdk.
        OnLineManager.getInstance().disposeService(activity);
        awaitClosed();
        // a closed socket's reader hears of it on its own thread, which must end before the next test connects
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("OkHttp " + server.baseUrl())) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Shared flags that some tests set; clearing them keeps the next test from starting with a
        // pending notice or ID-card query.
        NoticeState.reset();
        SdkConfig.idQueryPending = false;
    }

    @Test
    public void enteredRoleKeepsSessionWithDurationHeartbeatAndIdCardQuery() throws Exception {
        initAndLogin();
        // With the query pending, the session sends start_query_idcard_authentication once it is
        // connected, which the assertion below counts.
        SdkConfig.idQueryPending = true;
        msdk.roleEnterGame(role);
        awaitMsgs("start_record_app_duration", 1);
        assertEquals(1, onlineRoutes.connects);
        assertEquals(0, onlineRoutes.refused);
        assertEquals(1, onlineRoutes.received("start_query_idcard_authentication").size());
        assertTrue(onlineRoutes.signedOk(onlineRoutes.received("start_record_app_duration").get(0)));
        // The session_start track event is posted asynchronously, so it is polled for, not
        // asserted at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (StubServer.Call c : server.requests("/track/event")) {
                    if ("session_start".equals(c.param("action"))) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Stopping the game sends stop_record_app_duration but no ping yet; the heartbeat only
        // fires once 30 s of looper time pass.
        msdk.onStop();
        awaitMsgs("stop_record_app_duration", 1);
        assertEquals(0, onlineRoutes.received("ping").size());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        awaitMsgs("ping", 1);
        // The heartbeat sent while the game is stopped carries type "2".
        assertEquals("2", onlineRoutes.received("ping").get(0).getString("type"));
        msdk.onResume();
        awaitMsgs("start_record_app_duration", 2);

        // Logging the role out disconnects at once, before the server has seen the close, hence
        // the later awaitClosed.
        msdk.logoutRoleOnline();
        assertFalse(OnLineManager.getInstance().isConnected());
        awaitClosed();
        // Reconnects from the role stored in AccountPrefs in setUp, giving the third start and the
        // second connect.
        msdk.onlineGameRole(activity);
        awaitMsgs("start_record_app_duration", 3);
        assertEquals(2, onlineRoutes.connects);
    }

    @Test
    public void chatLevelUpAndRenameReachTheSessionSigned() throws Exception {
        initAndLogin();
        msdk.roleEnterGame(role);
        awaitMsgs("start_record_app_duration", 1);
        HashMap<String, String> chat = chat("你好");
        // Without chat_timestamp this report is dropped, so exactly one chat message reaches the
        // server.
        chat.remove("chat_timestamp");
        msdk.submitChatData(chat);
        msdk.submitChatData(chat("你好"));
        role.put("roleLevel", "11");
        role.put("timeLevelUp", "1700000100");
        msdk.roleUpgrade(role);
        role.put("roleName", "新名字");
        msdk.roleUpdate(role);
        awaitMsgs("role_rename", 1);
        JSONObject sent = onlineRoutes.received("chat").get(0);
        JSONObject level = onlineRoutes.received("level_up").get(0);
        final JSONObject rename = onlineRoutes.received("role_rename").get(0);
        // the acks are handled in order, so the chat report is cleared once the last one is
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The last handled ack's msg_id is kept on the connect response, so a match with
                // the rename's id means every earlier ack was handled too.
                return rename.getString("msg_id").equals(OnLineManager.getInstance().getConnectResponse().getMsgId());
            }
        });
        // the chat without chat_timestamp was dropped
        assertEquals(1, onlineRoutes.received("chat").size());
        assertEquals("你好", sent.getJSONObject("data").getString("message"));
        assertEquals("11", level.getJSONObject("data").getString("role_level"));
        assertEquals("新名字", rename.getJSONObject("data").getString("role_name"));
        assertTrue(onlineRoutes.signedOk(sent) && onlineRoutes.signedOk(level) && onlineRoutes.signedOk(rename));
    }

    @Test
    public void incompleteRoleOpensNoSession() throws Exception {
        // With serverName missing, connect must stop before asking for a ws token.
        role.remove("serverName");
        online.connect(activity, role);
        // Real-time pause so a token request made on a background thread would have reached the
        // server before the check.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests("/online/ws_token").isEmpty());
        assertFalse(online.isConnected());
    }

    @Test
    public void laterConnectUsesTheNewRolesSignedUrl() throws Exception {
        connect();
        // The second connect must build a new signed URL from the changed role; the second /ws
        // request carries role_id r2.
        role.put("roleId", "r2");
        connect();
        assertEquals(2, onlineRoutes.connects);
        assertEquals("r2", server.requests("/ws").get(1).param("role_id"));
    }

    @Test
    public void droppedConnectionReconnectsWithNewToken() throws Exception {
        connect();
        // the connection fails as on a lost network
        WebSocketClient.instance.getSocket().cancel();
        awaitMsgs("start_record_app_duration", 2);
        assertEquals(2, onlineRoutes.connects);
        assertEquals(0, onlineRoutes.refused);
        assertEquals(2, server.requests("/online/ws_token").size());
        assertTrue(online.isConnected());
    }

    @Test
    public void slowFailuresBackOffOnceFifteenSecondsHavePassed() throws Exception {
        // the first handshake fails at once, the next two each after 7.8 s
        server.route("/ws", new StubServer.Route() {
            public MockResponse handle(StubServer.Call call) {
                // requests already includes the current call, so n is 1 for the first handshake
                // and 2 and 3 for the delayed ones.
                int n = server.requests("/ws").size();
                // Example: failures arrive at about 0 s, 7.8 s and 15.6 s, so by the third more
                // than 15 s have passed since the first.
                return StubServer.fail(404, "down").setHeadersDelay(n == 2 || n == 3 ? 7800 : 0, TimeUnit.MILLISECONDS);
            }
        });
        online.connect(activity, role);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("/ws").size() == 3;
            }
        }, 12000);
        // the third failure comes 15.6 s after the first: its retry waits 5 s (on the paused main looper)
        await(new Callable<Boolean>() {
            public Boolean call() {
                return WebSocketClient.instance.getState() == 2;
            }
        }, 12000);
        // For 1.5 s of real time only already-due looper tasks run, so a retry waiting on the
        // looper clock cannot start; the token count stays at three.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(3, server.requests("/online/ws_token").size());
        // Advancing the looper by the 5 s back-off releases the retry, which fetches the fourth
        // token.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("/online/ws_token").size() == 4;
            }
        });
    }

    @Test
    public void failedConnectWithoutAutoReconnectLeavesItClosed() throws Exception {
        // "^http" becomes "ws", so an http base URL turns into a ws URL on the same host.
        final WebSocketClient ws = new WebSocketClient.Builder(activity).setUrl(server.baseUrl().replaceFirst("^http", "ws") + "none")
                .setAutoReconnect(false).build();
        ws.connect();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Without auto-reconnect, the failed connect must settle in state -1 and stay
                // there.
                return ws.getState() == -1;
            }
        });
        assertFalse(ws.isConnected());
    }

    @Test
    public void testEnvironmentAddressIsUsed() {
        // With the flag false the URL uses the fixed address; it is switched back to true before
        // asserting so the later URL uses the stub server.
        online.setServerEnvironment(activity, false);
        String url = online.buildConnectUrl(activity, role, "t1");
        online.setServerEnvironment(activity, true);
        assertTrue(url.startsWith("ws://sdk-ws.example:7373?"));
        assertTrue(online.buildConnectUrl(activity, role, "t1").startsWith(server.baseUrl().replaceFirst("^http", "ws") + "ws?"));
    }

    @Test
    public void signedNotifyOpensItsLinkOnceWhileBadSignArmsNothing() throws Exception {
        connect();
        JSONObject notice = new JSONObject().put("title", "公告").put("content", "今晚维护").put("intro", "维护")
                .put("dtype", "1").put("url", "https://example.com/notice").put("is_browser", 1);
        // A notify with a bad sign is still acked but opens nothing and leaves NoticeState.pending
        // false.
        onlineRoutes.pushNotify(notice, false);
        awaitMsgs("receive_notification", 1);
        assertFalse(NoticeState.pending);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The signed copy opens its link with ACTION_VIEW exactly once; the later
        // getNextStartedActivity check returns null.
        onlineRoutes.pushNotify(notice, true);
        awaitMsgs("receive_notification", 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/notice", intent.getDataString());
        assertFalse(NoticeState.pending);

        // a notify without data is dropped unacked, and the session goes on
        onlineRoutes.push("notify", null);
        // The day-span push is a marker: once its ack arrives, the earlier notify without data has
        // been handled, so its missing ack is certain.
        onlineRoutes.push("notify_day_span", new JSONObject());
        awaitMsgs("receive_day_span", 1);
        assertEquals(2, onlineRoutes.received("receive_notification").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(onlineRoutes.signedOk(onlineRoutes.received("receive_notification").get(1)));
    }

    @Test
    public void minorsLimitWithConfirmStateOneShowsDialogAndClosesSessionASecondLater() throws Exception {
        connect();
        // confirm_state 0 is acked but shows no dialog; only state 1 below opens
        // MinorsLimitDialog.
        onlineRoutes.push("notify_minors_limit", new JSONObject().put("confirm_state", 0).put("tips", "还剩10分钟"));
        awaitMsgs("receive_fcm_minors_limit", 1);
        assertNull(ShadowDialog.getLatestDialog());

        onlineRoutes.push("notify_minors_limit", new JSONObject().put("confirm_state", 1).put("tips", "今日游戏时间已用完"));
        awaitMsgs("receive_fcm_minors_limit", 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MinorsLimitDialog && dialog.isShowing());
        TextView tips = dialog.findViewById(ResUtils.getId("rsdk_online_minors_tips", activity));
        assertEquals("今日游戏时间已用完", tips.getText().toString());
        assertTrue(online.isConnected());
        // The close is posted one second ahead on the looper, so the session is still connected
        // until this advance.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(online.isConnected());
        awaitClosed();
    }

    @Test
    public void minorsLimitCloseSurvivesAHeartbeatInItsSecond() throws Exception {
        connect();
        // the first heartbeat is due 30 s after connect, inside the close's one-second wait
        ShadowLooper.idleMainLooper(29500, TimeUnit.MILLISECONDS);
        onlineRoutes.push("notify_minors_limit", new JSONObject().put("confirm_state", 1).put("tips", "今日游戏时间已用完"));
        awaitMsgs("receive_fcm_minors_limit", 1);
        // Crosses the 30 s mark, so the heartbeat is sent while the close is still pending.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        awaitMsgs("ping", 1);
        // The remaining half second completes the close despite the heartbeat that ran in between.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(online.isConnected());
    }

    @Test
    public void realNamePushesReachTheirHandlersAndAreAcked() throws Exception {
        // Array slot, so the anonymous listener can store the data it receives.
        final JSONObject[] popup = new JSONObject[1];
        online.setIdCardListener(new OnLineManager.IdCardListener() {
            @Override
            public void onIdCardResult(JSONObject data) {
                popup[0] = data;
            }
        });
        SdkConfig.idQueryPending = true;
        SdkConfig.verifyRequired = true;
        connect();
        onlineRoutes.push("notify_fcm_without_real_name_popup", new JSONObject().put("state", 3).put("confirm_state", 1));
        awaitMsgs("receive_fcm_without_real_name_popup", 1);
        assertEquals(3, popup[0].getInt("state"));

        onlineRoutes.push("notify_idcard_authentication", new JSONObject().put("id_confirm", 1).put("age", 20));
        awaitMsgs("receive_idcard_authentication", 1);
        // id_confirm 1 with age 20 clears both flags and shows the initiative-query result toast
        // whose text is asserted below.
        assertFalse(SdkConfig.idQueryPending || SdkConfig.verifyRequired);
        assertEquals(activity.getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_two", activity)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatReportIsSentAgainUntilItsAckClearsIt() throws Exception {
        connect();
        ChatDataReporter reporter = ChatDataReporter.getInstance(activity);
        // With acks off, the first chat report stays uncleared, so the next report sends it again
        // ahead of the new one.
        onlineRoutes.ackReports = false;
        reporter.report(chat("一"));
        awaitMsgs("chat", 1);
        onlineRoutes.ackReports = true;
        reporter.report(chat("二"));
        // Three chats: the first report, its resend and the second report.
        awaitMsgs("chat", 3);
        awaitAckHandled(2);
        reporter.report(chat("三"));
        awaitMsgs("chat", 4);
        awaitAckHandled(3);
        List<JSONObject> chats = onlineRoutes.received("chat");
        String[] texts = new String[chats.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = chats.get(i).getJSONObject("data").getString("message");
        }
        // Order shows the resend goes out before the new report: one, one, two, three.
        assertEquals("[一, 一, 二, 三]", java.util.Arrays.toString(texts));
    }

    /**
     * Waits until the ack for the chat message at this index in received("chat") has been handled,
     * matched by msg_id.
     */
    private void awaitAckHandled(int chatIndex) throws Exception {
        final String msgId = onlineRoutes.received("chat").get(chatIndex).getString("msg_id");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return msgId.equals(online.getConnectResponse().getMsgId());
            }
        });
    }

    /**
     * A complete chat report; every test copy carries chat_timestamp unless the caller removes it.
     */
    private HashMap<String, String> chat(String message) {
        HashMap<String, String> infos = new HashMap<>();
        infos.put("where", "1");
        infos.put("guild_id", "g1");
        infos.put("message", message);
        infos.put("role_level", "10");
        infos.put("vip", "0");
        infos.put("pay", "0");
        infos.put("chat_timestamp", "1700000000");
        return infos;
    }

    private void connect() throws Exception {
        online.connect(activity, role);
        // Waits for one more start than already recorded, so it also works for a second connect in
        // the same test.
        awaitMsgs("start_record_app_duration", onlineRoutes.received("start_record_app_duration").size() + 1);
    }

    private void initAndLogin() {
        initSdk();
        login();
    }

    private void awaitClosed() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !onlineRoutes.open;
            }
        });
    }

    private void awaitMsgs(final String action, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return onlineRoutes.received(action).size() >= count;
            }
        });
    }

    /**
     * Default wait is eight seconds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 8000);
    }

    /**
     * Polls every 20 ms, running only main-looper tasks already due without moving its clock; on
     * timeout the assert fails with "timed out".
     */
    private static void await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A final idle runs any callbacks the awaited event posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
