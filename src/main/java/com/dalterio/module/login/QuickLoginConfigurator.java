/*
 * Sets up the screen of the gateway-auth PhoneNumberAuthHelper for one-tap phone login, shown as a
 * dialog. configure first removes any XML and view configs already registered on the helper. It
 * then registers a custom layout and sets an AuthUIConfig built from this SDK's resources.
 * Resources are looked up by name through ResUtils. Each size and offset is read as a dimension in
 * pixels and then converted with DensityUtils.pxToDp before being passed to the builder's dp
 * setters, while text comes from string resources. The helper and activity are given at
 * construction, and configure must run before the helper shows its screen.
 */
package com.dalterio.module.login;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.dalterio.framework.config.UrlConfig;
import com.dalterio.framework.utils.DensityUtils;
import com.dalterio.framework.utils.ResUtils;

public class QuickLoginConfigurator {
    private int state;
    public PhoneNumberAuthHelper authHelper;
    public Activity activity;

    /**
     * Both fields are public and stored as given; configure reads them each time it runs.
     */
    public QuickLoginConfigurator(PhoneNumberAuthHelper authHelper, Activity activity) {
        this.authHelper = authHelper;
        this.activity = activity;
    }

    public void configure() {
        // Removing the registered configs first means that calling configure again replaces the
        // earlier setup instead of stacking a second layout on it.
        authHelper.removeAuthRegisterXmlConfig();
        authHelper.removeAuthRegisterViewConfig();
        // The layout is found by name and type through ResUtils.getIdentifier. The delegate's
        // onViewCreated is empty, so the layout is only displayed and no code is bound to it.
        authHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(ResUtils.getIdentifier("rsdk_user_login_logo", "layout", this.activity), new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {

                    }
                }).build());
        // This hides the nav bar, the status bar, the logo and the slogan, and routes protocol
        // links to an activity action of the package name plus ".protocolWeb". The number field,
        // login button, switch-account text and privacy text each take size and offset values from
        // dimen resources. The privacy checkbox starts unchecked and is shown, and the two app
        // privacy links come from UrlConfig. Vendor names are wrapped in 《 and 》 and the
        // login-button toast is hidden. A fixed width and height come from resources, and
        // setDialogBottom(false) keeps the dialog from being anchored at the bottom.
        this.authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setNavHidden(true)
                .setStatusBarHidden(true)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setWebViewStatusBarColor(Color.TRANSPARENT)
                .setProtocolAction(this.activity.getPackageName()+".protocolWeb")
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setNumberColor(Color.parseColor("#000000"))
                .setNumberSizeDp(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("rsdk_user_quicklogin_number_size", this.activity))))
                .setNumFieldOffsetY(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("rsdk_user_quicklogin_number_offsety", this.activity))))
                .setLogBtnText(this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_btn_text", this.activity)))
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_logbtn_size", this.activity))))
                .setLogBtnHeight(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_logbtn_height", this.activity))))
                .setLogBtnMarginLeftAndRight(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_logbtn_margin_leftandright", this.activity))))
                .setLogBtnBackgroundPath("rsdk_btn_bg_red")
                .setLogBtnOffsetY(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_logbtn_offsety", this.activity))))
                .setLogBtnLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setSwitchAccHidden(false)
                .setSwitchAccText(this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_other", this.activity)))
                .setSwitchAccTextColor(Color.parseColor("#969696"))
                .setSwitchAccTextSizeDp(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_switchacc_size", this.activity))))
                .setSwitchOffsetY(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_switchacc_offsety", this.activity))))
                .setAppPrivacyOne(this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_privacy_protocols_text", this.activity)), UrlConfig.protocolUrl)
                .setAppPrivacyTwo(this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_privacy_text", this.activity)), UrlConfig.privacyUrl)
                .setPrivacyConectTexts(new String[]{this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_privacy_conect_text_one", this.activity)),this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_privacy_conect_text_two", this.activity))})
                .setAppPrivacyColor(Color.GRAY, Color.GRAY)
                .setPrivacyBefore(this.activity.getResources().getString(ResUtils.getStringId("rsdk_user_quicklogin_privacybefore", this.activity)))
                .setPrivacyOffsetY(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_privacy_offsety", this.activity))))
                .setPrivacyState(false)
                .setProtocolLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setPrivacyTextSize(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_privacy_text_size", this.activity))))
                .setUncheckedImgPath("rsdk_user_no_agree_status")
                .setCheckedImgPath("rsdk_user_agree_confirm_status")
                .setCheckboxHidden(false)
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setLogBtnToastHidden(true)
                .setDialogWidth(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_dialog_width", this.activity))))
                .setDialogHeight(DensityUtils.pxToDp(this.activity, this.activity.getResources().getDimensionPixelOffset( ResUtils.getDimenId("rsdk_user_quicklogin_dialog_height", this.activity))))
                .setDialogBottom(false)
                .create());
    }
}
