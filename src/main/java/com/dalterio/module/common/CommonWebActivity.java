/*
 * Shows a full-screen web page that loads the URL from the "webUrl" extra into a web view set up
 * by setupWebView, which CustomerServiceDialog also reuses with its own chrome client. Back steps
 * through the page history before leaving the activity, and the close button finishes it at once.
 */
package com.dalterio.module.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;

/**
 * 网页页面: shows the page named by the intent extra "webUrl".
 */
public class CommonWebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(ResUtils.getLayoutId("rsdk_svc_web_layout", this), null);
        setContentView(view);
        // A null chrome client selects the default one, which copies each page title into the
        // title bar.
        webView = setupWebView(view, null);
        view.findViewById(ResUtils.getId("rsdk_svc_web_close", this)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("webUrl"));
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first; the activity closes only when the first page is
        // showing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Pages open inside the view, with scripts on; the page title goes to the title bar. */
    static WebView setupWebView(View root, WebChromeClient chromeClient) {
        final TextView titleText = root.findViewById(ResUtils.getId("rsdk_svc_web_title", root.getContext()));
        WebView webView = root.findViewById(ResUtils.getId("rsdk_svc_web_view", root.getContext()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // A caller's client replaces the title updater entirely, so page titles are not shown
        // unless that client sets them.
        webView.setWebChromeClient(chromeClient != null ? chromeClient : new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleText.setText(title);
            }
        });
        return webView;
    }
}
