/*
 * Keeps one verification window per process on a single Activity and shows it only while
 * SdkConfig.verifyRequired is set and the enabled gate is on; resume and pause map onto show and
 * hide. Callers run init before show, since show does nothing without a window, and run release
 * before an init with a different Activity. Results from the window come back through
 * statusListener, which runs on the main thread and, depending on id_confirm, clears
 * verifyRequired and hides the window, shows toasts or dialogs, and informs OnLineManager when its
 * connection is up.
 */
package com.dalterio.module.common.active;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.common.OutlineTipsDialog;
import com.dalterio.module.common.VerifyTipsWindow;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.online.OnLineManager;

import org.json.JSONObject;

public class VerifyManager {

    /**
     * Global gate for show. Turning it off does not hide a window that is already showing.
     */
    private static boolean enabled = true;

    /**
     * The flag is static, so it gates show on the single instance wherever show is called.
     */
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    private static VerifyManager instance;

    private VerifyManager() {

    }

    /**
     * Lazy creation; the second null check inside the lock stops two threads that both saw null
     * from each creating an instance.
     */
    public static VerifyManager getInstance() {
        if (instance == null) {
            synchronized (VerifyManager.class) {
                if (instance == null) {
                    instance = new VerifyManager();
                }
            }
        }
        return instance;
    }

    private VerifyTipsWindow dialog;
    private Activity activity;
    /**
     * Bound to the main looper so the result handling below always runs on the UI thread, whatever
     * thread the window calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The Activity and the window are kept until release clears them; the next init then takes
     * the Activity it is given and builds the window on it.
     */
    public void init(Activity activity) {
        // Once an Activity is stored, later init calls keep the old one, even when they pass a
        // different Activity.
        if (this.activity == null) this.activity = activity;
        // The window is built on the argument, which after a release is the same Activity just
        // stored above.
        if (dialog == null) dialog = new VerifyTipsWindow(activity, statusListener);
    }

    public void show() {
        // The isShowing check keeps repeated resume calls from showing an already visible window
        // again.
        if (SdkConfig.verifyRequired && dialog != null && !dialog.isShowing() && enabled) {
            dialog.show();
        }
    }

    /**
     * hide keeps the window so show can reuse it. release drops it, so the next init builds a new
     * one.
     */
    public void hide() {
        if (dialog != null) dialog.hide();
    }

    public void resume() {
        show();
    }

    public void pause() {
        hide();
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Clearing the Activity lets the next init store the one it is given.
        activity = null;
    }

    private VerifyTipsWindow.ResultCallback statusListener = new VerifyTipsWindow.ResultCallback() {
        @Override
        public void onResult(final HttpResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The body is parsed as plain JSON here, with no decryption step.
                        JSONObject j = new JSONObject(response.body);
                        int idConfirm = JsonUtils.getInt(j, "id_confirm");
                        int age = JsonUtils.getInt(j, "age");
                        // Values 1 and 3 clear verifyRequired, so show stops reopening the
                        // window. 2 only shows a toast and leaves verification required. Any other
                        // value does nothing.
                        switch (idConfirm) {
                            case 1:
                                SdkConfig.verifyRequired = false;
                                hide();
                                showToast(activity.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_two", activity)));
                                // Only ages 1 to 17 show the extra dialog: age 16 shows it, while
                                // 0 and 18 do not.
                                if (age < 18 && age > 0) {
                                    new OutlineTipsDialog(activity).show();
                                }
                                //发送消息告知用户已实名
                                if (OnLineManager.getInstance().isConnected())
                                    OnLineManager.getInstance().sendMessage(activity, OnLineManager.getInstance().buildStopIdCardQuery(activity));
                                // Each message checks the connection separately; when the
                                // connection is down, both sends are skipped here.
                                if (OnLineManager.getInstance().isConnected())
                                    OnLineManager.getInstance().sendMessage(activity, OnLineManager.getInstance().buildRealNameMessage(age + "", activity));
                                break;
                            case 2:
                                showToast(activity.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_one", activity)));
                                break;
                            case 3:
                                SdkConfig.verifyRequired = false;
                                hide();
                                // The confirm listener has an empty body, so no step in this
                                // method waits on the user's choice.
                                new ConfirmDialog2(activity, true, new ConfirmDialog2.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                    }
                                }).showAnim(new BounceBottomEnter())
                                        .dismissAnim(new ZoomOutExit())
                                        .dimEnabled(true)
                                        .show();
                                showToast(activity.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_three", activity)));
                                // stop realname query message
                                if (OnLineManager.getInstance().isConnected())
                                    OnLineManager.getInstance().sendMessage(activity, OnLineManager.getInstance().buildStopIdCardQuery(activity));
                                break;
                        }
                    } catch (Exception e) {
                        // A parse error or any other exception during handling is printed, and the
                        // rest of that case is skipped.
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private void showToast(String msg) {
        // After release the Activity is null and the toast is skipped.
        if (activity != null) ToastUtils.showShort(activity, msg);
    }

}
