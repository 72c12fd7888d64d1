/*
 * Stand-in for the one-tap phone login SDK (not the real SDK). getLoginToken "shows" the page and
 * answers through the TokenResultListener on the main thread: 600001 page shown, then what the
 * user does there (stand-in setting userAction): 600000 with a token for the SIM's number, 700000
 * back, 700001 switch to another login. The stand-in server accepts the tokens it issues
 * ("pns_" + number).
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    /** Stand-in setting: what the user does on the one-tap page. */
    public static String userAction = "600000";
    /** Stand-in setting: the number of the SIM card. */
    public static String simNumber = "13800138000";

    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;
    private AuthUIControlClickListener clickListener;
    private final Reporter reporter = new Reporter();
    public String secret;
    public AuthUIConfig uiConfig;
    public AuthRegisterXmlConfig xmlConfig;
    public boolean pageShown;

    public static class Reporter {
        public boolean loggerEnabled;

        public void setLoggerEnable(boolean enabled) {
            loggerEnabled = enabled;
        }
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secretKey) {
        secret = secretKey;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfig = config;
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfig = null;
    }

    public void removeAuthRegisterViewConfig() {
        uiConfig = null;
    }

    public void quitLoginPage() {
        pageShown = false;
    }

    public void getLoginToken(final Context context, int timeout) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TokenResultListener tokenListener = listener;
                AuthUIControlClickListener click = clickListener;
                pageShown = true;
                tokenListener.onTokenSuccess(ret("600001", ""));
                if ("600000".equals(userAction)) {
                    if (click != null) {
                        click.onClick("700002", context, "{\"isChecked\":true}");
                    }
                    tokenListener.onTokenSuccess(ret("600000", "pns_" + simNumber));
                } else {
                    if (click != null && "700001".equals(userAction)) {
                        click.onClick("700001", context, "{}");
                    }
                    tokenListener.onTokenFailed(ret(userAction, ""));
                }
            }
        });
    }

    private static String ret(String code, String token) {
        return "{\"code\":\"" + code + "\",\"token\":\"" + token + "\"}";
    }
}
