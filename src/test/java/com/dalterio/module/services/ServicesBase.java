/*
 * Shared base for the service tests. Before each test it starts a StubServer, builds a plain
 * Activity that plays the game and resets SdkConfig; after each it shuts the server down.
 * recorder() builds a dynamic proxy of SJoyMsdkCallback that logs each callback into calls. The
 * await helpers pump the Robolectric main looper in short slices while HTTP threads run, until a
 * Cond holds or the rounds run out. initSdk must come before login, since login uses the msdk that
 * initSdk creates.
 */
package com.dalterio.module.services;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.login.AccountStore;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.stub.server.LoginRoutes;
import com.dalterio.stub.server.RealNameRoutes;
import com.dalterio.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Stand-in server, a game activity and the game's MsdkManager, with its callbacks recorded. */
public abstract class ServicesBase {

    /**
     * A check that await polls once per round; implementations read shared lists and must return
     * quickly.
     */
    protected interface Cond {
        boolean holds();
    }

    protected StubServer server;
    protected Activity activity;
    protected MsdkManager msdk;
    /** Each SJoyMsdkCallback call as "name" or "name:firstArg". */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() {
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static SDK state would otherwise carry over from an earlier test in the same process.
        SdkConfig.reset();
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    /**
     * The proxy answers Object's own methods itself: hashCode is 0, equals is identity and
     * toString is "recorder", so none of them is recorded. Every other method adds its name, plus
     * ":" and its first argument when it has arguments; onPayFail("pay_cancel") becomes
     * "onPayFail:pay_cancel".
     */
    protected SJoyMsdkCallback recorder() {
        return (SJoyMsdkCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SJoyMsdkCallback.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        if (m.getDeclaringClass() == Object.class) {
                            // equals takes one argument, so args[0] is the object compared with
                            // the proxy.
                            return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == args[0] : "recorder";
                        }
                        calls.add(m.getName() + (args == null ? "" : ":" + args[0]));
                        return null;
                    }
                });
    }

    /** doInit with privacy agreed and the phone permission granted, up to onInitSuccess. */
    protected void initSdk() {
        // With privacy agreed and the phone permission granted, doInit needs neither the notice
        // nor a permission request.
        AccountPrefs.setPrivacyAgreed(activity, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        msdk = new MsdkManager();
        // "test" is the string the signature checks in EntryTrackingTest sign with.
        msdk.doInit(activity, "test", recorder());
        awaitCall("onInitSuccess");
    }

    /** Auto login with a stored account of the stand-in, up to onLoginSuccess. */
    protected void login() {
        // The account is registered on the server with the same name and password that are stored
        // locally below.
        LoginRoutes.of(server).addAccount("player01", "secret1", "", "1");
        RealNameRoutes.of(server).prompt = "0";
        AccountInfo info = new AccountInfo();
        info.setUserName("player01");
        info.setAccountName("player01");
        info.setPassword("secret1");
        // The account goes into both local stores and auto login is on, so userLogin reaches
        // onLoginSuccess without any click.
        AccountStore.saveAccount(activity, info);
        AccountRecords.saveLocal(activity, info);
        MAppConfig.initConfig(activity).setAuto_login("1");
        msdk.userLogin(activity);
        awaitCall("onLoginSuccess");
    }

    /**
     * Matches by prefix, so "onPayFail" is satisfied by "onPayFail:pay_cancel".
     */
    protected void awaitCall(String prefix) {
        await(has(calls, prefix));
    }

    /**
     * Returns the earliest matching record, or null, so tests clear calls before a second flow
     * whose result they read.
     */
    protected String call(String prefix) {
        return first(calls, prefix);
    }

    protected static Cond has(final List<String> list, final String prefix) {
        return new Cond() {
            public boolean holds() {
                return first(list, prefix) != null;
            }
        };
    }

    /**
     * A linear scan that returns the first entry starting with the prefix, or null when none does.
     */
    private static String first(List<String> list, String prefix) {
        for (String c : list) {
            if (c.startsWith(prefix)) {
                return c;
            }
        }
        return null;
    }

    /** Tracking events of one kind received by the stand-in. */
    protected List<StubServer.Call> events(String event) {
        // A fresh list is built on each call from all /track/event requests so far, filtered on
        // the "event" parameter.
        List<StubServer.Call> list = new CopyOnWriteArrayList<>();
        for (StubServer.Call c : server.requests("/track/event")) {
            if (event.equals(c.param("event"))) {
                list.add(c);
            }
        }
        return list;
    }

    /** Waits for the first tracking event of a kind whose key has the value (any, when key is null). */
    protected StubServer.Call awaitEvent(final String event, final String key, final String value) {
        // One-element array so the anonymous Cond can hand back the call it matched.
        final StubServer.Call[] found = new StubServer.Call[1];
        await(new Cond() {
            public boolean holds() {
                for (StubServer.Call c : events(event)) {
                    // With a null key any event of the kind matches and value is never read;
                    // otherwise a call without that param gives null and does not match.
                    if (key == null || value.equals(c.param(key))) {
                        found[0] = c;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** A game order with every field set (to its key + "1") and the given money. */
    protected static HashMap<String, String> order(String money) {
        HashMap<String, String> order = new HashMap<>();
        // Each field gets its key plus "1", e.g. role_name becomes "role_name1" and order_no
        // "order_no1".
        for (String k : new String[]{"order_no", "order_name", "role_id", "role_name", "role_level", "server_id", "server_name"}) {
            order.put(k, k + "1");
        }
        order.put("money", money);
        return order;
    }

    /** The latest dialog, once it is of the type and showing. */
    protected <T extends Dialog> T awaitDialog(final Class<T> type) {
        await(new Cond() {
            public boolean holds() {
                // Only the latest dialog is checked, so an older dialog of that type still showing
                // does not count.
                Dialog d = ShadowDialog.getLatestDialog();
                return type.isInstance(d) && d.isShowing();
            }
        });
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The next activity the game activity starts. */
    protected Intent awaitStarted() {
        await(new Cond() {
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // The poll only peeks; taking the intent here removes it, so the next awaitStarted waits
        // for a new start.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Past the 300 ms (wall clock) the SDK keeps between two calls of one API. */
    protected static void later() {
        try {
            // 320 ms leaves a 20 ms margin over the 300 ms gap.
            Thread.sleep(320);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each round idles 50 ms of main-looper time, then sleeps 20 ms of wall clock so HTTP threads
     * can progress. 250 rounds give 12.5 s of looper time and at least 5 s of real time before the
     * test fails with the calls recorded so far.
     */
    protected void await(Cond c) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (c.holds()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached; calls " + calls);
    }
}
