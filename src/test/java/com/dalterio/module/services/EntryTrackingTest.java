/*
 * Robolectric tests drive the application start and the game's MsdkManager through ServicesBase,
 * then check what the recorder proxy collected and what reached the StubServer's /track/event
 * route. Each test either inits with initSdk or calls doInit by hand when it needs the permission
 * or privacy steps. It then waits with awaitCall or awaitEvent, which pump the main looper,
 * instead of asserting at once, because server replies and tracking posts arrive from other
 * threads. Tests that change shared static config, such as the channel id or the gyro switch,
 * restore it in a finally block so later tests in the same process see the usual value.
 */
package com.dalterio.module.services;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.provider.Settings;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.module.SjoysApplication;
import com.dalterio.module.test.RastarTestCore;
import com.dalterio.module.track.TrackReporter;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.plugin.permission.PermissionsManager;
import com.dalterio.stub.server.StubServer;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, test core, permissions and gyroscope, tracking, role tasks. */
@RunWith(RobolectricTestRunner.class)
public class EntryTrackingTest extends ServicesBase {

    /** Umeng is pre-initialised only for the listed channel ids; the test core is told of the start. */
    @Test
    public void appStartPreInitsUmengOnlyForListedChannels() {
        // Robolectric has already created the application and run its onCreate before the test
        // body, so the test core's first record is that start.
        SjoysApplication app = (SjoysApplication) RuntimeEnvironment.getApplication();
        assertEquals("onCreate(Application)", ((RastarTestCore) SjoysApplication.testCore).records.get(0));
        // The flag is cleared so that only the two explicit onCreate calls below can set it.
        UMConfigure.preInitialized = false;
        // "1850" begins with the listed "185" but is not equal to it, and the test expects no
        // pre-init for it.
        SJoyMSDK.getInstance().getAppConfig(app).setCch_id("1850");
        app.onCreate();
        assertFalse(UMConfigure.preInitialized);
        SJoyMSDK.getInstance().getAppConfig(app).setCch_id("185");
        // The finally puts the channel id back to "1" even if onCreate throws, so no later test
        // inherits "185".
        try {
            app.onCreate();
        } finally {
            SJoyMSDK.getInstance().getAppConfig(app).setCch_id("1");
        }
        assertTrue(UMConfigure.preInitialized);
        // The pre-init for "185" also fixes the channel name that UMConfigure records.
        assertEquals("umeng_sjoys", UMConfigure.channel);
    }

    /** The test core created by name records the calls the SDK tells it of, in order. */
    @Test
    public void testCoreRecordsCalls() {
        // initSdk waits for onInitSuccess, so every init record is already in the list before the
        // lifecycle calls.
        initSdk();
        msdk.onResume();
        msdk.onDestroy();
        List<String> records = ((RastarTestCore) SjoysApplication.testCore).records;
        // The whole list is passed as the assertion message, so a failure shows the actual order
        // of records.
        String all = records.toString();
        // indexOf gives -1 for a missing record, so each check fails if the later record of the
        // pair is absent.
        assertTrue(all, records.indexOf("doInit") > records.indexOf("init Activity"));
        assertTrue(all, records.indexOf("onInitSuccess(初始化成功)") > records.indexOf("startTest"));
        // stopTest must be the very last record, so onDestroy ends the test core after every other
        // call.
        assertEquals("stopTest", records.get(records.size() - 1));
        assertTrue(all, records.contains("onResume"));
    }

    /** Tracking (and so init) starts only once the asked-for permission is granted. */
    @Test
    public void permissionGrantStartsTracking() {
        AccountPrefs.setPrivacyAgreed(activity, true);
        msdk = new MsdkManager();
        // The phone permission is not granted here, so doInit asks for it with
        // PermissionsManager's request code instead of going on.
        msdk.doInit(activity, "test", recorder());
        // One second of looper time lets any delayed init work run, and still no "run" event may
        // go out while the request is pending.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PermissionsManager.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(events("run").isEmpty());
        // The shadow grant and the result array below both report the permission as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        msdk.onRequestPermissionsResult(PermissionsManager.REQUEST_CODE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitCall("onInitSuccess");
        // The activation event comes first, then the "run" event whose action is "init".
        awaitEvent("active", null, null);
        awaitEvent("run", "action", "init");
    }

    /** Denied permission: the app's settings page opens; tracking and init go on once the user is back. */
    @Test
    public void permissionDenialOpensSettingsThenGoesOn() {
        AccountPrefs.setPrivacyAgreed(activity, true);
        msdk = new MsdkManager();
        msdk.doInit(activity, "test", recorder());
        // The denial is handled synchronously: the settings intent can be read right after the
        // call, with no looper idling.
        msdk.onRequestPermissionsResult(PermissionsManager.REQUEST_CODE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // While the user is on the settings page the game has had no callback at all.
        assertTrue(calls.isEmpty());
        // Even RESULT_CANCELED from the settings page lets init go on, so the outcome on that page
        // is not checked.
        msdk.onActivityResult(PermissionsManager.SETTINGS_CODE, Activity.RESULT_CANCELED, null);
        awaitCall("onInitSuccess");
    }

    /** Gyroscope: readings relative to the first one are reported every 6 s until destroy. */
    @Test
    public void gyroscopeReportedEverySixSecondsUntilDestroy() {
        // Gyro reporting is switched on before init; the finally switches it off again for the
        // other tests.
        MAppConfig.initConfig(activity).setGyro_switch("1");
        try {
            initSdk();
            Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
            // The first reading (1, 1, 1) becomes the base that later readings are measured
            // against.
            msdk.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{1f, 1f, 1f}).build());
            // Minus the base, (1.5, 1, 0) gives 0.5, 0 and -1, sent with six decimals and joined
            // by "|" as "0.500000|0.000000|-1.000000".
            msdk.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{1.5f, 1f, 0f}).build());
            // Twelve seconds of looper time cover two 6 s report periods.
            ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
            awaitEvent("gyro", "data", "0.500000|0.000000|-1.000000");
            msdk.onDestroy();
            // settledCount sleeps before counting, so posts already in flight are included in the
            // baseline.
            int sent = settledCount("gyro");
            // Thirty more seconds after onDestroy would hold five report periods, yet the count
            // must not grow.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertEquals(sent, settledCount("gyro"));
        } finally {
            MAppConfig.initConfig(activity).setGyro_switch("0");
        }
    }

    /**
     * Sleeps 400 ms of wall clock so tracking posts already sent can land on the server, then
     * counts that event's requests; it is called before and after idling so the two counts compare
     * like with like.
     */
    private int settledCount(String event) {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return events(event).size();
    }

    /** SDK events reach the tracking endpoint, signed, with the device id. */
    @Test
    public void trackingEventsReachEndpointSigned() {
        initSdk();
        // The "run" event whose action is "init_success" is the one whose signature gets checked.
        StubServer.Call done = awaitEvent("run", "action", "init_success");
        // The params are copied so the recorded call keeps its own map when sign is removed.
        HashMap<String, String> unsigned = new HashMap<>(done.params);
        unsigned.remove("sign");
        // The signature is recomputed over every other parameter with "test", the same string
        // passed to doInit, and must equal the one sent.
        assertEquals(RequestParams.computeSign(unsigned, "test"), done.param("sign"));
        assertFalse(done.param("device_id").isEmpty());
    }

    /** Tracking rules: a role event's create time becomes milliseconds, real server falls back, action picks the type. */
    @Test
    public void roleEventRules() {
        HashMap<String, String> infos = new HashMap<>();
        // The create time is given in seconds, 1700000000, and must be sent in milliseconds,
        // 1700000000000, that is times 1000.
        infos.put("timeCreate", "1700000000");
        infos.put("serverId", "s9");
        // No realServerId is given, so real_server_id falls back to serverId "s9".
        infos.put("roleId", "r1");
        TrackReporter.trackRoleAction(activity, "up_level", infos);
        // An action the reporter does not map, with no infos, still sends a role event, with an
        // empty role_event.
        TrackReporter.trackRoleAction(activity, "other", new HashMap<String, String>());
        StubServer.Call up = awaitEvent("role", "role_id", "r1");
        assertEquals("ROLE_LEVELUP", up.param("role_event"));
        assertEquals("1700000000000", up.param("create_time"));
        assertEquals("s9", up.param("real_server_id"));
        // The fallback is written only into the event; the caller's map gains no realServerId key.
        assertFalse(infos.containsKey("realServerId"));
        awaitEvent("role", "role_event", "");
    }

    /** A submitted role task is tracked for the logged-in user, with defaults filled in. */
    @Test
    public void submitRoleTaskIsTracked() {
        // login needs the msdk that initSdk creates, so the two run in this order.
        initSdk();
        login();
        HashMap<String, String> infos = new HashMap<>();
        infos.put("roleId", "r1");
        infos.put("serverId", "s1");
        infos.put("gameTaskId", "t7");
        // No task_type is given, so the tracked event must carry the default "1"; coast_time is
        // passed through unchanged.
        infos.put("coast_time", "30");
        msdk.submitRoleTask(infos);
        StubServer.Call task = awaitEvent("role_task", "task_id", "t7");
        assertEquals("1", task.param("task_type"));
        assertEquals("s1", task.param("real_server_id"));
        assertEquals("30", task.param("coast_time"));
        // uid is taken from the logged-in user, so it must match the SDK's uid and be non-empty.
        assertEquals(SJoyMSDK.getInstance().getSdkUserUid(), task.param("uid"));
        assertFalse(task.param("uid").isEmpty());
    }
}
