/*
 * Customer-service web dialog: loads the given URL into the shared web view from
 * CommonWebActivity.setupWebView, with a fixed title in place of page titles. When the page asks
 * for a file, the chooser intent is started from the hosting Activity and the page's callback is
 * stored. The Activity must forward its onActivityResult here so that callback receives the picked
 * Uri or null.
 */
package com.dalterio.module.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

/**
 * 客服中心: the customer service page (the signed device-info URL) in a web view. A picture the
 * page asks for is picked by the system chooser and comes back through onActivityResult.
 */
public class CustomerServiceDialog extends BaseDialog<CustomerServiceDialog> {

    /**
     * Request code matched in onActivityResult; the hosting Activity must not use it for other
     * requests.
     */
    public static final int FILE_CHOOSER_CODE = 7101;

    private final String url;
    /**
     * The page's callback, pending between the chooser launch and its result; null when nothing is
     * waiting.
     */
    private ValueCallback<Uri[]> fileCallback;

    public CustomerServiceDialog(Context context, boolean isPopupStyle, String url) {
        super(context, isPopupStyle);
        this.url = url;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_svc_web_layout", mContext), null);
        ((TextView) view.findViewById(ResUtils.getId("rsdk_svc_web_title", mContext))).setText(ResUtils.getString("rsdk_service_title", mContext));
        view.findViewById(ResUtils.getId("rsdk_svc_web_close", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        WebView webView = CommonWebActivity.setupWebView(view, new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                ((Activity) mContext).startActivityForResult(params.createIntent(), FILE_CHOOSER_CODE);
                // Returning true tells WebView the request was taken, so the stored callback must
                // be answered later.
                return true;
            }
        });
        webView.loadUrl(url);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_CODE && fileCallback != null) {
            // A cancel or missing data gives null. For example, RESULT_OK with data Uri u passes
            // [u], while RESULT_CANCELED passes null, which the page treats as no file.
            Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            // Cleared so a later result with the same code is not delivered twice and the next
            // chooser can store its own callback.
            fileCallback = null;
        }
    }
}
