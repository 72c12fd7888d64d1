/*
 * Drives GameActivity through one scripted session under Robolectric. It starts a StubServer
 * seeded with one account and a real-name prompt value, builds the activity, and then clicks
 * through each dialog in turn. After every step it waits for the next view or callback. Every wait
 * is a bounded loop over idle(), which advances the main looper and then sleeps briefly so work on
 * other threads can post back. awaitView searches only the latest showing dialog, while
 * awaitCallback scans GameActivity.callbacks by prefix. The server is shut down in finally, even
 * when an assertion fails.
 */
package com.dalterio.example;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.stub.server.LoginRoutes;
import com.dalterio.stub.server.RealNameRoutes;
import com.dalterio.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs GameActivity under Robolectric against the stand-in server; this runner plays the person:
 * agrees to the notice, signs in on the account page, puts off the optional real-name prompt,
 * confirms the pay page and the exit.
 * mvn -B test -Dtest=ExampleGameRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    private GameActivity game;

    @Test
    public void run() {
        // Started and seeded before the activity is built, so it is ready before onCreate runs the
        // SDK calls.
        StubServer server = StubServer.start();
        try {
            // These credentials are the ones typed into the login page below.
            LoginRoutes.of(server).addAccount("player01", "secret1", "", "1");
            // With this value the run expects the real-name dialog that has the later button,
            // rsdk_rn_confirm2_later_btn.
            RealNameRoutes.of(server).prompt = "2";
            // Granted before setup, so the activity starts with the phone-state permission already
            // held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            // setup() takes the activity through create, start and resume, so the SDK init in
            // onCreate has already been called when this returns.
            game = Robolectric.buildActivity(GameActivity.class).setup().get();

            // The first dialog's confirm button is the notice the person agrees to; each click is
            // followed by one more idle round.
            click(awaitView("rsdk_svc_confirm"));
            ((TextView) awaitView("rsdk_user_login_user_name_et")).setText("player01");
            ((TextView) awaitView("rsdk_user_login_user_pwd_et")).setText("secret1");
            click(awaitView("rsdk_user_login_login_btn"));
            // Defers real-name entry. Only after this does the run wait for onLoginSuccess, whose
            // handler enters the role and starts payment.
            click(awaitView("rsdk_rn_confirm2_later_btn"));
            awaitCallback("onLoginSuccess");

            Intent pay = null;
            // Robolectric records a started activity instead of launching it, so the pay intent is
            // polled from the shadow for up to 200 rounds of 50 ms looper time plus 20 ms sleep.
            for (int i = 0; i < 200 && pay == null; i++) {
                idle();
                pay = shadowOf(game).getNextStartedActivity();
            }
            assertTrue("no pay page; callbacks " + game.callbacks, pay != null);
            // The pay page is built from the recorded intent, because nothing else starts it.
            Activity payPage = Robolectric.buildActivity(payClass(pay), pay).setup().get();
            // Looked up directly in the pay activity rather than through awaitView, which only
            // searches dialogs.
            click(payPage.findViewById(ResUtils.getId("rsdk_svc_confirm", payPage)));
            // onPayFail is the expected outcome here; GameActivity answers it with doExitGame,
            // which leads to the exit alert polled for below.
            awaitCallback("onPayFail");

            for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                idle();
            }
            // The positive button confirms exit, and the run then waits for onExitGameSuccess.
            click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            awaitCallback("onExitGameSuccess");
            System.out.println("[example] callbacks: " + game.callbacks);
        } finally {
            server.shutdown();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> payClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A view of the latest dialog, once it shows. */
    private View awaitView(String id) {
        // Polls for up to 250 idle rounds. The id is resolved against game, and only a dialog that
        // is currently showing is searched, so a view in a dismissed dialog is never returned.
        for (int i = 0; i < 250; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            View v = d != null && d.isShowing() ? d.findViewById(ResUtils.getId(id, game)) : null;
            if (v != null) {
                return v;
            }
        }
        // The callbacks seen so far show how far the flow got before the view failed to appear.
        throw new AssertionError("no view " + id + "; callbacks " + game.callbacks);
    }

    /**
     * Matches by prefix because GameActivity records callbacks with their arguments appended, such
     * as "onLoginSuccess uid=…" or "onPayFail <msg>".
     */
    private void awaitCallback(String name) {
        for (int i = 0; i < 250; i++) {
            idle();
            for (String c : game.callbacks) {
                if (c.startsWith(name)) {
                    return;
                }
            }
        }
        // On timeout, the message also carries the latest toast and the class of the latest
        // dialog, to show where the flow stopped.
        Dialog d = ShadowDialog.getLatestDialog();
        throw new AssertionError("no " + name + "; callbacks " + game.callbacks + ", last toast "
                + ShadowToast.getTextOfLatestToast() + ", last dialog " + (d == null ? null : d.getClass().getSimpleName()));
    }

    private static void click(View v) {
        // One idle round follows each click so that handlers posted by the click start running.
        v.performClick();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 50 ms of virtual time, then sleeps 20 ms of
        // real time so work on other threads can finish and post back before the next round.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so the test fails instead of looping on.
            throw new IllegalStateException(e);
        }
    }
}
