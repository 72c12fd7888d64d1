/*
 * Shows the web page whose url was given at construction, loaded when the view is first built.
 * Back goes through goBack(), so it behaves like the back key.
 */
package com.dalterio.module.login.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.view.base.BaseLoginView;

/**
 * 页面 "agreement" / "privacy_policy"：显示协议网页，返回到 PageRoute.backPage。
 */
public class WebPageView extends BaseLoginView {

    private final String url;

    public WebPageView(Activity activity, LoginConfig controller, String url) {
        super(activity, controller);
        this.url = url;
    }

    @Override
    protected View createView() {
        return inflate("rsdk_user_web_layout");
    }

    @Override
    protected void initListeners() {
        WebView webView = find("rsdk_user_web_wv");
        // Setting a plain WebViewClient keeps followed links inside this WebView instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        find("rsdk_user_web_back_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }
}
