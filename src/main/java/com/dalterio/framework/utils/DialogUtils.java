/*
 * Shows dialogs and opens links: a confirm dialog, a web page inside a plain Dialog, the system
 * browser, or CommonWebActivity. showLoginResult forwards to showWebDialog only when asked to show
 * and given a non-empty address.
 */
package com.dalterio.framework.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalterio.module.common.CommonWebActivity;
import com.dalterio.module.common.ConfirmDialog;

/**
 * 常用弹窗与网页打开方式
 */
public class DialogUtils {

    public static void showConfirm(Activity activity, String msg, ConfirmDialog.ConfirmListener listener) {
        new ConfirmDialog(activity, msg, listener).show();
    }

    /**
     * 登录后服务端要求展示的页面（state 为 1 且有地址时以网页弹窗显示）
     */
    public static void showLoginResult(Activity activity, boolean show, String url) {
        if (show && !TextUtils.isEmpty(url)) {
            showWebDialog(activity, url);
        }
    }

    /** 用系统浏览器打开 */
    public static void openUrl(Activity activity, String url) {
        try {
            // A malformed address or no app able to handle it throws here, and the exception is
            // printed instead of propagating.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 在 SDK 的网页页面中打开 */
    public static void openWebPage(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("webUrl", url);
        // Starting an activity from a non-Activity context such as the application requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 以弹窗显示网页，返回键或点击外部关闭 */
    public static void showWebDialog(Context context, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The dialog keeps its default cancel behaviour, which is what lets back or a touch
        // outside close it.
        Dialog dialog = new Dialog(context);
        dialog.setContentView(webView);
        dialog.show();
    }
}
