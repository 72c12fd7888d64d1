package com.dalterio.module.control;

import android.app.Activity;

import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.utils.DialogUtils;
import com.dalterio.module.common.ConfirmDialog;
import com.dalterio.module.control.listener.BrowserLinkListener;
import com.dalterio.module.control.listener.CountdownListener;
import com.dalterio.module.control.listener.ListenerFlags;
import com.dalterio.module.control.listener.PlatformLinkListener;
import com.dalterio.module.control.state.NoticeState;
import com.dalterio.module.online.model.NotifyMessage;

/**
 * The SDK's events around the online session: login, the verify state and the server's notices.
 */
public class SdkEvents {

    private static final String TAG = "SdkEvents";

    /**
     * A new login starts a new session, so a notice armed for the previous one is dropped.
     */
    public static void notifyLogin() {
        Logger2.log(TAG, "notifyLogin");
        clearNotice();
    }

    /**
     * The server answered the ID-card query, so no query is pending any more.
     */
    public static void refreshVerifyState() {
        Logger2.log(TAG, "refreshVerifyState");
        SdkConfig.idQueryPending = false;
    }

    /**
     * Acts once on the notice kind NoticeState armed, then clears it: a browser link opens the url
     * (in the system browser when is_browser is 1, else in the SDK's web page), a platform link
     * opens it in the SDK's web dialog, a countdown shows its content.
     */
    public void handleNotice(Activity activity, NotifyMessage.Data data) {
        Logger2.log(TAG, "handleNotice dtype --> " + data.getDtype());
        if (NoticeState.browserLink && BrowserLinkListener.enabled) {
            if (data.getIsBrowser() == 1) {
                DialogUtils.openUrl(activity, data.getUrl());
            } else {
                DialogUtils.openWebPage(activity, data.getUrl());
            }
        } else if (NoticeState.platformLink && PlatformLinkListener.enabled) {
            DialogUtils.showWebDialog(activity, data.getUrl());
        } else if (NoticeState.countdown && CountdownListener.enabled) {
            DialogUtils.showConfirm(activity, data.getContent(), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                }
            });
        }
        clearNotice();
    }

    private static void clearNotice() {
        NoticeState.reset();
        BrowserLinkListener.enabled = false;
        PlatformLinkListener.enabled = false;
        CountdownListener.enabled = false;
        ListenerFlags.browserLink = false;
        ListenerFlags.platformLink = false;
        ListenerFlags.countdown = false;
    }
}
