/*
 * Stand-in for the one-tap phone login SDK's page look (not the real SDK): it keeps the values it
 * is given, by setter name.
 */
package com.mobile.auth.gatewayauth;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps every setter's arguments in values, keyed by the setter name without "set", and draws no
 * page, unlike the real SDK, which uses these settings to lay out its one-tap login page;
 * two-value setters such as setAppPrivacyOne and setAppPrivacyColor are stored as one array.
 */
public class AuthUIConfig {
    public final Map<String, Object> values = new HashMap<>();

    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        private Builder put(String key, Object value) {
            config.values.put(key, value);
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return put("AppPrivacyOne", new String[]{name, url});
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return put("AppPrivacyTwo", new String[]{name, url});
        }

        public Builder setAppPrivacyColor(int base, int color) {
            return put("AppPrivacyColor", new int[]{base, color});
        }

        public Builder setNavHidden(boolean v) {
            return put("NavHidden", v);
        }

        public Builder setStatusBarHidden(boolean v) {
            return put("StatusBarHidden", v);
        }

        public Builder setStatusBarUIFlag(int v) {
            return put("StatusBarUIFlag", v);
        }

        public Builder setWebViewStatusBarColor(int v) {
            return put("WebViewStatusBarColor", v);
        }

        public Builder setProtocolAction(String v) {
            return put("ProtocolAction", v);
        }

        public Builder setLogoHidden(boolean v) {
            return put("LogoHidden", v);
        }

        public Builder setSloganHidden(boolean v) {
            return put("SloganHidden", v);
        }

        public Builder setNumberColor(int v) {
            return put("NumberColor", v);
        }

        public Builder setNumberSizeDp(float v) {
            return put("NumberSizeDp", v);
        }

        public Builder setNumFieldOffsetY(float v) {
            return put("NumFieldOffsetY", v);
        }

        public Builder setLogBtnText(String v) {
            return put("LogBtnText", v);
        }

        public Builder setLogBtnTextColor(int v) {
            return put("LogBtnTextColor", v);
        }

        public Builder setLogBtnTextSizeDp(float v) {
            return put("LogBtnTextSizeDp", v);
        }

        public Builder setLogBtnHeight(float v) {
            return put("LogBtnHeight", v);
        }

        public Builder setLogBtnMarginLeftAndRight(float v) {
            return put("LogBtnMarginLeftAndRight", v);
        }

        public Builder setLogBtnBackgroundPath(String v) {
            return put("LogBtnBackgroundPath", v);
        }

        public Builder setLogBtnOffsetY(float v) {
            return put("LogBtnOffsetY", v);
        }

        public Builder setLogBtnLayoutGravity(int v) {
            return put("LogBtnLayoutGravity", v);
        }

        public Builder setSwitchAccHidden(boolean v) {
            return put("SwitchAccHidden", v);
        }

        public Builder setSwitchAccText(String v) {
            return put("SwitchAccText", v);
        }

        public Builder setSwitchAccTextColor(int v) {
            return put("SwitchAccTextColor", v);
        }

        public Builder setSwitchAccTextSizeDp(float v) {
            return put("SwitchAccTextSizeDp", v);
        }

        public Builder setSwitchOffsetY(float v) {
            return put("SwitchOffsetY", v);
        }

        public Builder setPrivacyConectTexts(String[] v) {
            return put("PrivacyConectTexts", v);
        }

        public Builder setPrivacyBefore(String v) {
            return put("PrivacyBefore", v);
        }

        public Builder setPrivacyOffsetY(float v) {
            return put("PrivacyOffsetY", v);
        }

        public Builder setPrivacyState(boolean v) {
            return put("PrivacyState", v);
        }

        public Builder setProtocolLayoutGravity(int v) {
            return put("ProtocolLayoutGravity", v);
        }

        public Builder setPrivacyTextSize(float v) {
            return put("PrivacyTextSize", v);
        }

        public Builder setUncheckedImgPath(String v) {
            return put("UncheckedImgPath", v);
        }

        public Builder setCheckedImgPath(String v) {
            return put("CheckedImgPath", v);
        }

        public Builder setCheckboxHidden(boolean v) {
            return put("CheckboxHidden", v);
        }

        public Builder setVendorPrivacyPrefix(String v) {
            return put("VendorPrivacyPrefix", v);
        }

        public Builder setVendorPrivacySuffix(String v) {
            return put("VendorPrivacySuffix", v);
        }

        public Builder setLogBtnToastHidden(boolean v) {
            return put("LogBtnToastHidden", v);
        }

        public Builder setDialogWidth(float v) {
            return put("DialogWidth", v);
        }

        public Builder setDialogHeight(float v) {
            return put("DialogHeight", v);
        }

        public Builder setDialogBottom(boolean v) {
            return put("DialogBottom", v);
        }

        public AuthUIConfig create() {
            return config;
        }
    }
}
