/*
 * Shows a welcome dialog with the account name and reports one result to its callback: false when
 * the two-second timer fires, true when the switch-account button is tapped. Back presses and
 * outside taps are disabled, so one of those two paths ends the dialog. finish is guarded by done,
 * so whichever path comes first wins and the other is ignored.
 */
package com.dalterio.module.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.module.track.TrackReporter;

/**
 * 欢迎/自动登录弹窗：显示账号名，2 秒后自动关闭并回调 onResult(false)；
 * canSwitch 时带“切换账号”按钮，点击回调 onResult(true)。
 */
public class LoginDialog2 extends BaseDialog<LoginDialog2> {

    private static final long AUTO_CLOSE_MS = 2000;
    private final boolean canSwitch;
    private final String userName;
    private final DialogCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finish call; keeps the callback from firing twice when a tap and the timer
     * race.
     */
    private boolean done;

    public LoginDialog2(Activity context, boolean canSwitch, String userName, DialogCallback callback) {
        super(context, true);
        this.canSwitch = canSwitch;
        this.userName = userName;
        this.callback = callback;
    }

    @Override
    public View onCreateView() {
        View view = View.inflate(mContext, ResUtils.getLayoutId("rsdk_user_welcome_layout", mContext), null);
        ((TextView) view.findViewById(ResUtils.getId("rsdk_user_welcome_name_tv", mContext)))
                .setText(String.format(ResUtils.getString("rsdk_user_welcome", mContext), userName));
        View switchButton = view.findViewById(ResUtils.getId("rsdk_user_welcome_switch_btn", mContext));
        // The listener is attached either way, but a GONE button cannot be tapped, so only the
        // timer can end the dialog when canSwitch is false.
        switchButton.setVisibility(canSwitch ? View.VISIBLE : View.GONE);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mContext, "autologin_button");
                finish(true);
            }
        });
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (canSwitch) {
            TrackReporter.trackSdkNodeLog(mContext, "autologin_index");
        }
        // The timer starts when the dialog is prepared for showing, not when it is constructed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(false);
            }
        }, AUTO_CLOSE_MS);
    }

    private void finish(boolean needSwitch) {
        if (done) {
            return;
        }
        done = true;
        // Drops the pending timer so it cannot run after a tap has closed the dialog; the callback
        // runs only after dismiss.
        handler.removeCallbacksAndMessages(null);
        dismiss();
        callback.onResult(needSwitch);
    }

    public interface DialogCallback {
        void onResult(boolean needSwitch);
    }
}
