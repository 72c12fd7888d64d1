/*
 * Hosts the SDK the way a game would. onCreate calls msdk.doInit with one callback object, and
 * each callback records a line in callbacks and may start the next SDK step. The chain runs: init
 * success → userLogin; login success → roleEnterGame then userPay; pay failure → doExitGame; exit
 * success → finish(). The other callbacks only record a line. The lifecycle, activity-result and
 * permission-result overrides pass each event on to the same MsdkManager.
 */
package com.dalterio.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalterio.msdk.SJoyMsdkCallback;
import com.dalterio.msdk.adapter.MsdkManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game's activity: starts the SDK, then signs in, enters a role, pays and exits as a game would,
 * printing each callback it gets.
 */
public class GameActivity extends Activity {

    /**
     * A single manager per activity; every forwarding override below calls this instance.
     */
    public final MsdkManager msdk = new MsdkManager();
    /** The callbacks received, in order. */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msdk.doInit(this, "example", new SJoyMsdkCallback() {
            public void onInitSuccess() {
                print("onInitSuccess");
                // Login is requested only after init has reported success.
                msdk.userLogin(GameActivity.this);
            }

            public void onInitFail(String msg) {
                print("onInitFail " + msg);
            }

            public void onLoginSuccess(Bundle bundle) {
                // getString gives null when uid is absent, and the line then reads "uid=null".
                print("onLoginSuccess uid=" + bundle.getString("uid"));
                // role() and order() carry the same role id 1001, level and server, so the role
                // entered and the order placed agree.
                msdk.roleEnterGame(role());
                msdk.userPay(GameActivity.this, order());
            }

            public void onLoginFail(String msg) {
                print("onLoginFail " + msg);
            }

            public void onUserSwitchSuccess(Bundle bundle) {
                print("onUserSwitchSuccess uid=" + bundle.getString("uid"));
            }

            public void onUserSwitchFail(String msg) {
                print("onUserSwitchFail " + msg);
            }

            public void onPaySuccess(Bundle bundle) {
                print("onPaySuccess");
            }

            public void onPayFail(String msg) {
                print("onPayFail " + msg);
                // A failed payment still leads on to exit; the example run relies on this to reach
                // the exit dialog.
                msdk.doExitGame(GameActivity.this);
            }

            public void onLogoutSuccess() {
                print("onLogoutSuccess");
            }

            public void onLogoutFail(String msg) {
                print("onLogoutFail " + msg);
            }

            public void onExitGameSuccess() {
                print("onExitGameSuccess");
                // Closes the activity once the SDK reports that exit succeeded.
                finish();
            }

            public void onExitGameFail() {
                print("onExitGameFail");
            }
        });
    }

    private void print(String line) {
        // The line is recorded before it is printed, so the list keeps the order in which
        // callbacks arrived.
        callbacks.add(line);
        System.out.println("[game] " + line);
    }

    private static HashMap<String, String> role() {
        HashMap<String, String> role = new HashMap<>();
        role.put("roleId", "1001");
        role.put("roleName", "勇者");
        role.put("roleLevel", "1");
        role.put("serverId", "1");
        role.put("serverName", "一区");
        return role;
    }

    private static HashMap<String, String> order() {
        HashMap<String, String> order = new HashMap<>();
        order.put("money", "6");
        // "G" plus the current time in milliseconds; a clock of 123456 ms gives G123456, so two
        // orders share a number only within the same millisecond.
        order.put("order_no", "G" + System.currentTimeMillis());
        order.put("order_name", "60钻石");
        order.put("order_ext", "");
        order.put("role_id", "1001");
        order.put("role_name", "勇者");
        order.put("role_level", "1");
        order.put("server_id", "1");
        order.put("server_name", "一区");
        return order;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle forward runs after super, so msdk is told only once the activity has
        // passed through the new state.
        msdk.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        msdk.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        msdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        msdk.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        msdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called; the result goes only to msdk.
        msdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
