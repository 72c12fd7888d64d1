/*
 * Drives LoginManager's login, registration, captcha, one-tap, QQ/WeChat, phone code, password
 * recovery, bind, switch and logout flows with Robolectric against StubServer and its LoginRoutes,
 * whose accounts, codes and captcha answers the tests read back. setUp gives each test a new
 * activity, sets login type "3" and auto login "0", and clears static SdkConfig,
 * PhoneNumberAuthHelper and UMShareAPI values that some tests change. Tests act only through
 * helpers: page and find locate the showing dialog that holds a view with a given resource id
 * name, type and click act on that view, and every step runs the main looper. Server replies come
 * back asynchronously, so await polls a condition while the looper runs, and Result records the
 * callbacks LoginManager makes.
 */
package com.dalterio.module.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalterio.framework.callback.RSActionCallback;
import com.dalterio.framework.callback.RSResultCallback;
import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.FloatConfig;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.captcha.CaptchaDialog;
import com.dalterio.module.common.MobileBindDialog;
import com.dalterio.module.idverify.ThirdPartySession;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.msdk.adapter.MsdkManager;
import com.dalterio.msdk.model.MAppConfig;
import com.dalterio.msdk.model.MUmengConfig;
import com.dalterio.sdk.SJoySdkCore;
import com.dalterio.stub.server.LoginRoutes;
import com.dalterio.stub.server.RealNameRoutes;
import com.dalterio.stub.server.StubServer;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Login and account flows, each from LoginManager against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private StubServer server;
    private LoginRoutes lr;
    private Activity activity;
    /**
     * Replaced by a new Result when a test needs awaitOk to wait for a later success rather than
     * match an earlier one.
     */
    private Result result;

    /**
     * A condition that await checks again after each round of the main looper.
     */
    interface Cond {
        boolean holds();
    }

    /**
     * Holds only the latest value of each callback kind. Each field stays null until its callback
     * runs, which is what awaitOk and the cancel conditions check for.
     */
    static class Result implements RSActionCallback {
        Bundle ok;
        String cancel;
        String failed;

        public void onSuccess(Bundle data) {
            ok = data;
        }

        public void onCancel(String msg) {
            cancel = msg;
        }

        public void onFailed(String msg) {
            failed = msg;
        }
    }

    @Before
    public void setUp() {
        server = StubServer.start();
        lr = LoginRoutes.of(server);
        RealNameRoutes.of(server).prompt = "0";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MsdkManager.sContext = activity;
        MAppConfig.initConfig(activity).setLogin_type("3");
        MAppConfig.initConfig(activity).setAuto_login("0");
        // These static values are set by some tests (clientSecretKey and userAction in
        // oneTapLogin, topScrollTitle in completionNoticeAndMobileBind, the installed apps in the
        // QQ tests), so they are reset before each test.
        SdkConfig.reset();
        SdkConfig.clientSecretKey = null;
        SdkConfig.topScrollTitle = null;
        // oneTapLogin starts from this value and changes it to "700000" and then "700001" to reach
        // other outcomes.
        PhoneNumberAuthHelper.userAction = "600000";
        UMShareAPI.installed.clear();
        UMShareAPI.refuseMessage = null;
        MUmengConfig.isShowQQ = true;
        MUmengConfig.isShowWX = true;
        result = new Result();
    }

    @After
    public void tearDown() {
        // Dismisses every dialog so that none stays on the shown list that the helpers search in
        // later tests.
        LoginManager.getInstance().dismissAllDialogs();
        server.shutdown();
    }

    /** Stored account, login type and a past login choose the first page. */
    @Test
    public void startLoginRoutes() {
        // Each pair gives a login type and the id of a view the first page must show when no
        // account is stored: "2" opens the register-name page, while "3" and an empty type open
        // the account login page.
        String[][] cases = {{"2", "rsdk_user_reg_name_et"}, {"3", "rsdk_user_login_user_name_et"}, {"", "rsdk_user_login_user_name_et"}};
        for (String[] c : cases) {
            MAppConfig.initConfig(activity).setLogin_type(c[0]);
            start();
            page(c[1]);
        }
        // Once an account is stored, the switch page comes first. It still does after auto login
        // "1" and the logged-in flag are set, and no /user/login request is sent.
        stored("player01", "secret1");
        start();
        page("rsdk_user_switch_enter_btn");
        MAppConfig.initConfig(activity).setAuto_login("1");
        AccountPrefs.setLoggedIn(activity, true);
        start();
        page("rsdk_user_switch_enter_btn");
        assertTrue(server.requests("/user/login").isEmpty());
    }

    /** Auto login with the stored account, without the switch being pressed. */
    @Test
    public void autoLoginWithStoredAccount() {
        LoginRoutes.Account a = stored("player01", "secret1");
        MAppConfig.initConfig(activity).setAuto_login("1");
        start();
        // With auto login "1" and the logged-in flag not set, the stored account logs in with no
        // click, through exactly one /user/login request.
        awaitOk();
        assertEquals(a.uid, result.ok.getString("uid"));
        assertEquals(1, server.requests("/user/login").size());
    }

    /** Account login reaches the callback; session, stored account and list are kept; the next login offers it. */
    @Test
    public void accountLoginCompletes() {
        LoginRoutes.Account a = lr.addAccount("player01", "secret1", "", "1");
        login("player01", "secret1");
        awaitOk();
        assertEquals(a.uid, result.ok.getString("uid"));
        // The token given to the callback is the one kept in SdkConfig.accessToken.
        assertEquals(SdkConfig.accessToken, result.ok.getString("token"));
        assertTrue(result.ok.getString("token").startsWith("at_"));
        assertEquals("player01", AccountStore.loadAccount(activity).getUserName());
        // The account list keeps the plain password, which the login page prefill and the popup
        // later use.
        assertEquals("secret1", AccountRecords.getAccountList(activity).get(0).getPassword());
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertTrue(FloatConfig.floatFullIcon.endsWith("float_full.png"));
        // The next start offers the account just used on the switch page.
        start();
        page("rsdk_user_switch_enter_btn");
        assertEquals("player01", text("rsdk_user_switch_name_tv"));
    }

    /** A wrong password shows the server's message and the dialog stays. */
    @Test
    public void wrongPasswordKeepsDialog() {
        lr.addAccount("player01", "secret1", "", "1");
        // login returns the dialog, so the test can check that it still shows after the error
        // toast.
        Dialog d = login("player01", "wrong!");
        awaitToast("账号或密码错误");
        assertTrue(d.isShowing());
        assertNull(result.ok);
    }

    /** The login page prefills the newest stored account; the popup selects another and deletes one. */
    @Test
    public void loginPageAccountPopup() {
        stored("player01", "secret1");
        stored("player02", "secret2");
        start();
        click("rsdk_user_switch_other_tv");
        page("rsdk_user_need_help");
        // player02 was stored last and is the account prefilled here.
        assertEquals("player02", text("rsdk_user_login_user_name_et"));
        assertEquals("secret2", text("rsdk_user_login_user_pwd_et"));
        // The password field gets focus before the eye button is clicked; the next assertion
        // expects the prefilled password to be cleared rather than shown.
        view("rsdk_user_login_user_pwd_et").requestFocus();
        click("rsdk_user_login_eyes_ibtn");
        assertEquals("", text("rsdk_user_login_user_pwd_et"));
        click("rsdk_user_login_extends_ibtn");
        // Runs the looper so the popup exists before popupList reads the latest popup window.
        ShadowLooper.idleMainLooper();
        ListView list = popupList();
        // Row 1 is player01, so the popup lists the newer account first.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("player01", text("rsdk_user_login_user_name_et"));
        assertEquals("secret1", text("rsdk_user_login_user_pwd_et"));
        click("rsdk_user_login_extends_ibtn");
        // Deleting row 0 removes player02, leaving player01 as the only record.
        popupList().getChildAt(0).findViewById(ResUtils.getId("rsdk_user_api_del_img", activity)).performClick();
        assertEquals(1, AccountRecords.getAccountList(activity).size());
        assertEquals("player01", AccountRecords.getAccountList(activity).get(0).getUserName());
        // Deleting the last remaining row empties the password field. Appending one character at a
        // time then checks that the typed text is kept.
        popupList().getChildAt(0).findViewById(ResUtils.getId("rsdk_user_api_del_img", activity)).performClick();
        TextView pwd = (TextView) view("rsdk_user_login_user_pwd_et");
        assertEquals("", pwd.getText().toString());
        // append imitates typing key by key, unlike type, which replaces the whole text at once.
        for (char ch : "newpass1".toCharArray()) {
            pwd.append(String.valueOf(ch));
        }
        assertEquals("newpass1", pwd.getText().toString());
    }

    /** After the eye empties a prefilled password, a password typed key by key is kept and logs in. */
    @Test
    public void eyeThenTypedPasswordLogsIn() {
        stored("player01", "secret1");
        start();
        click("rsdk_user_switch_other_tv");
        TextView pwd = (TextView) view("rsdk_user_login_user_pwd_et");
        pwd.requestFocus();
        click("rsdk_user_login_eyes_ibtn");
        for (char ch : "secret1".toCharArray()) {
            pwd.append(String.valueOf(ch));
        }
        assertEquals("secret1", pwd.getText().toString());
        click("rsdk_user_login_login_btn");
        awaitOk();
    }

    /** Backing out of the captcha cancels the login; then the slider captcha passes, registers and logs in; the visitor record is kept. */
    @Test
    public void visitorRegisterWithSlider() {
        MAppConfig.initConfig(activity).setLogin_type("1");
        start();
        // Backing out of the captcha dialog must give the cancel callback with this message; await
        // is needed because the callback may arrive on a later looper round.
        shown(CaptchaDialog.class).onBackPressed();
        await(new Cond() {
            public boolean holds() {
                return "用户取消".equals(result.cancel);
            }
        });
        start();
        // An offset of 0 drops the block exactly on the server's answer.
        slide(0);
        awaitOk();
        AccountInfo info = AccountRecords.getAccountList(activity).get(0);
        assertTrue(info.isVisitor());
        // The visitor record keeps the password the server holds for that generated account.
        assertEquals(lr.account(info.getUserName()).pwd, info.getPassword());
    }

    /** A wrong slide fails and loads a new captcha; the flow goes on with it. */
    @Test
    public void wrongSlideLoadsNewCaptcha() {
        MAppConfig.initConfig(activity).setLogin_type("1");
        start();
        // Dropping 30 view pixels short of the answer must switch the block to the failed icon
        // without any visitor registration.
        slide(-30);
        final ImageView block = (ImageView) view("rsdk_iv_captcha_slide_block");
        await(new Cond() {
            public boolean holds() {
                return Shadows.shadowOf(block.getDrawable()).getCreatedFromResId() == ResUtils.getDrawableId("rsdk_ic_captcha_failed", activity);
            }
        });
        assertNull(result.ok);
        assertTrue(server.requests("/user/visitor_reg").isEmpty());
        slide(0);
        awaitOk();
        // Two captcha loads in total: the first one and the reload after the failed slide.
        assertEquals(2, server.requests("/captcha/get").size());
    }

    /** One-tap token logs in; back cancels; switch opens the login dialog; without SIM the page button goes to "phone". */
    @Test
    public void oneTapLogin() {
        MAppConfig.initConfig(activity).setLogin_type("0");
        // With a client secret and a ready SIM, login type "0" takes the one-tap path; SJoySdkCore
        // is initialised first with callbacks that do nothing.
        SdkConfig.clientSecretKey = "pns-secret";
        ShadowTelephonyManager tm = Shadow.extract(activity.getSystemService(TelephonyManager.class));
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        SJoySdkCore.getInstance().init(activity, "", new RSResultCallback() {
            public void onSuccess(Bundle bundle) {
            }

            public void onFail(String msg) {
            }
        });
        start();
        awaitOk();
        assertEquals("13800138000", lr.account("13800138000").mobile);
        // Clears the login state and stored account, so the next start runs one-tap again instead
        // of showing the switch page.
        AccountPrefs.setLoggedIn(activity, false);
        AccountStore.clearAccount(activity);
        // "700000" must end in the cancel callback with the expected message, and "700001" in the
        // account login page.
        PhoneNumberAuthHelper.userAction = "700000";
        start();
        await(new Cond() {
            public boolean holds() {
                return "用户取消操作".equals(result.cancel);
            }
        });
        PhoneNumberAuthHelper.userAction = "700001";
        start();
        page("rsdk_user_login_user_name_et");
        // With the SIM absent, the one-tap button on the login page shows a toast and opens the
        // phone page.
        tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        click("rsdk_user_login_visitor_btn");
        awaitToast("当前环境无法使用一键登录，请使用手机号登录");
        page("rsdk_user_phone_et");
    }

    /** QQ logs in through the server and its nickname shows on the switch page; an absent app only toasts; another error falls back to visitor login. */
    @Test
    public void qqAndWechatLogin() {
        UMShareAPI.installed.add(SHARE_MEDIA.QQ);
        start();
        click("rsdk_user_login_qq_btn");
        awaitOk();
        assertEquals(lr.account("t7_union_qq_10001").uid, result.ok.getString("uid"));
        // A new Result makes sure the later awaitOk waits for the WeChat fallback and not the QQ
        // login.
        result = new Result();
        start();
        assertEquals("用户10001", text("rsdk_user_switch_name_tv"));
        click("rsdk_user_switch_other_tv");
        click("rsdk_user_login_wechat_btn");
        // WeChat is not installed yet, so its button only shows a toast.
        awaitToast("未安装该应用，请注册登录!");
        UMShareAPI.installed.add(SHARE_MEDIA.WEIXIN);
        // WeChat authorisation now fails with this message, and the test expects a fallback
        // visitor registration: exactly one /user/visitor_reg request.
        UMShareAPI.refuseMessage = "错误码：2002 授权失败";
        // Tests that finish an action without calling slide remove that action from
        // lr.captchaActions first; visitorRegisterWithSlider keeps reg_visitor and has to slide.
        lr.captchaActions.remove("reg_visitor");
        click("rsdk_user_login_wechat_btn");
        awaitOk();
        assertEquals(1, server.requests("/user/visitor_reg").size());
    }

    /** The phone page sends a code and logs in (registers) with it; a wrong code is refused. */
    @Test
    public void phoneCodeLogin() {
        lr.captchaActions.remove("sms_login");
        start();
        click("rsdk_user_login_registr_btn");
        type("rsdk_user_phone_et", "13900001111");
        click("rsdk_user_phone_code_btn");
        awaitToast("验证码已发送");
        // Picks a code sure to differ from the server's: "111111" when the server sent "000000",
        // otherwise "000000".
        type("rsdk_user_phone_code_et", "000000".equals(lr.code("13900001111")) ? "111111" : "000000");
        click("rsdk_user_phone_login_btn");
        awaitToast("验证码错误");
        type("rsdk_user_phone_code_et", lr.code("13900001111"));
        click("rsdk_user_phone_login_btn");
        awaitOk();
        assertEquals(lr.account("13900001111").uid, result.ok.getString("uid"));
    }

    /** The account page registers and logs in; a taken name is refused with the server's message. */
    @Test
    public void accountRegisterPage() {
        lr.captchaActions.remove("reg_account");
        lr.addAccount("taken01", "secret1", "", "1");
        start();
        click("rsdk_user_login_registr_btn");
        // Moves from the phone page to the account register page.
        click("rsdk_user_phone_account_tv");
        type("rsdk_user_reg_name_et", "taken01");
        type("rsdk_user_reg_pwd_et", "secret9");
        click("rsdk_user_reg_submit_btn");
        awaitToast("账号已存在");
        // Only the name changes; the password field still holds secret9 from the refused attempt.
        type("rsdk_user_reg_name_et", "newbie01");
        click("rsdk_user_reg_submit_btn");
        awaitOk();
        assertEquals("secret9", lr.account("newbie01").pwd);
        assertEquals("secret9", AccountStore.loadAccount(activity).getPassword());
    }

    /** The default-account page shows the generated account and registers it. */
    @Test
    public void defaultAccountPage() {
        lr.captchaActions.remove("reg_account");
        MAppConfig.initConfig(activity).setLogin_type("2");
        start();
        // The generated name fills in asynchronously, so the test waits for its "rs" prefix before
        // reading it.
        await(new Cond() {
            public boolean holds() {
                return text("rsdk_user_reg_name_et").startsWith("rs");
            }
        });
        String name = text("rsdk_user_reg_name_et");
        click("rsdk_user_reg_submit_btn");
        awaitOk();
        assertEquals(lr.account(name).uid, result.ok.getString("uid"));
    }

    /** On the auto-login dialog "switch" opens the switch page, which enters with the stored account. */
    @Test
    public void autoLoginSwitchThenEnter() {
        LoginRoutes.Account a = stored("player01", "secret1");
        MAppConfig.initConfig(activity).setAuto_login("1");
        start();
        // Pressing switch on the auto-login dialog must open the switch page before any
        // /user/login request is sent.
        shown(LoginDialog2.class).findViewById(ResUtils.getId("rsdk_user_welcome_switch_btn", activity)).performClick();
        page("rsdk_user_switch_enter_btn");
        assertTrue(server.requests("/user/login").isEmpty());
        click("rsdk_user_switch_enter_btn");
        awaitOk();
        assertEquals(a.uid, result.ok.getString("uid"));
    }

    /** Forgot password by phone code sets a new password; the back key walks the steps back. */
    @Test
    public void forgotPassword() {
        lr.captchaActions.remove("sms_find_pwd");
        lr.addAccount("player01", "secret1", "13900002222", "1");
        start();
        click("rsdk_user_find_pwd_btn");
        type("rsdk_user_pwd_input_et", "player01");
        click("rsdk_user_pwd_submit_btn");
        page("rsdk_user_pwd_phone_btn");
        click("rsdk_user_pwd_phone_btn");
        page("rsdk_user_pwd_code_btn");
        // Back from the code step returns to the page with the phone button, so that button is
        // clicked again.
        back();
        click("rsdk_user_pwd_phone_btn");
        click("rsdk_user_pwd_code_btn");
        awaitToast("验证码已发送");
        // The server's code is looked up by account name here, not by phone number.
        type("rsdk_user_pwd_input_et", lr.code("player01"));
        click("rsdk_user_pwd_submit_btn");
        page("rsdk_user_pwd_input2_et");
        type("rsdk_user_pwd_input_et", "newpass1");
        type("rsdk_user_pwd_input2_et", "newpass1");
        click("rsdk_user_pwd_submit_btn");
        // After the new password is set, the flow returns to the account login page.
        page("rsdk_user_login_user_name_et");
        assertEquals("newpass1", lr.account("player01").pwd);
    }

    /** An account with nothing bound goes to "pwdCannot", whose back key returns to "pwdMain". */
    @Test
    public void unboundAccountCannotRecover() {
        lr.addAccount("player01", "secret1", "", "1");
        start();
        click("rsdk_user_find_pwd_btn");
        type("rsdk_user_pwd_input_et", "player01");
        click("rsdk_user_pwd_submit_btn");
        // The "cannot recover" page shows up as the tips text changing to that resource string.
        await(new Cond() {
            public boolean holds() {
                return text("rsdk_user_pwd_tips_tv").equals(ResUtils.getString("rsdk_user_pwd_cannot_tips", activity));
            }
        });
        // The first back shows the account input step again; the second returns to the login page.
        back();
        assertEquals(View.VISIBLE, view("rsdk_user_pwd_input_et").getVisibility());
        back();
        page("rsdk_user_login_user_name_et");
    }

    /** The agreement page opens from the phone page and goes back to it, with the typed number kept. */
    @Test
    public void agreementBackToPhonePage() {
        start();
        click("rsdk_user_login_registr_btn");
        type("rsdk_user_phone_et", "13900001111");
        // The agreement opens a page with a web view; back must return to the phone page with the
        // number still typed.
        click("rsdk_user_agreement_tv");
        page("rsdk_user_web_wv");
        back();
        assertEquals("13900001111", text("rsdk_user_phone_et"));
    }

    /** The notice bar shows; the login-result page shows; the mobile-bind prompt checks the password state and password; a later own-password account's bind page has no f_token. */
    @Test
    public void completionNoticeAndMobileBind() {
        // Sets a notice title and URL, makes the server ask for a mobile bind, and sets a
        // login-result page URL.
        SdkConfig.topScrollTitle = "停服维护";
        SdkConfig.topScrollUrl = "http://127.0.0.1:18080/page/notice";
        lr.askMobileBind = true;
        lr.resultPage = server.baseUrl() + "page/login_result";
        start();
        assertTrue(text("rdsk_user_ml_notice_tv").startsWith("停服维护"));
        UMShareAPI.installed.add(SHARE_MEDIA.QQ);
        click("rsdk_user_login_qq_btn");
        Dialog bind = shown(MobileBindDialog.class);
        // The login-result URL must have been loaded in a web dialog once the bind dialog shows.
        assertEquals(lr.resultPage, webDialogUrl(lr.resultPage));
        bind.findViewById(ResUtils.getId("rsdk_common_mobile_bind_yes_btn", activity)).performClick();
        await(new Cond() {
            public boolean holds() {
                // After "yes" on the bind prompt, the test waits for the bind page to load;
                // exactly one /user/check_pwd request must have been made by then.
                return webDialogUrl(server.baseUrl() + "page/bind_phone") != null;
            }
        });
        assertEquals(1, server.requests("/user/check_pwd").size());
        final String first = webDialogUrl(server.baseUrl() + "page/bind_phone");
        // After the QQ login, the bind URL carries ThirdPartySession.fToken.
        assertTrue(first.contains("f_token=" + ThirdPartySession.fToken));
        awaitOk();
        // An account with its own password: its bind page carries no f_token of the account before.
        lr.addAccount("player01", "secret1", "", "1");
        start();
        click("rsdk_user_switch_other_tv");
        type("rsdk_user_login_user_name_et", "player01");
        type("rsdk_user_login_user_pwd_et", "secret1");
        click("rsdk_user_login_login_btn");
        shown(MobileBindDialog.class).findViewById(ResUtils.getId("rsdk_common_mobile_bind_yes_btn", activity)).performClick();
        await(new Cond() {
            public boolean holds() {
                // Waits for a bind URL different from the QQ one before checking that it has no
                // f_token.
                return !first.equals(webDialogUrl(server.baseUrl() + "page/bind_phone"));
            }
        });
        assertFalse(webDialogUrl(server.baseUrl() + "page/bind_phone").contains("f_token"));
    }

    /** After a login in a remembered session the welcome dialog's switch opens the switch page; the login completes with the account entered there. */
    @Test
    public void welcomeSwitchOpensSwitchPage() {
        stored("player01", "secret1");
        LoginRoutes.Account b = lr.addAccount("player02", "secret2", "", "1");
        // The logged-in flag opens the switch page. Entering there shows the welcome dialog, and
        // its switch leads on to player02.
        AccountPrefs.setLoggedIn(activity, true);
        start();
        click("rsdk_user_switch_enter_btn");
        shown(LoginDialog2.class).findViewById(ResUtils.getId("rsdk_user_welcome_switch_btn", activity)).performClick();
        click("rsdk_user_switch_other_tv");
        type("rsdk_user_login_user_name_et", "player02");
        type("rsdk_user_login_user_pwd_et", "secret2");
        click("rsdk_user_login_login_btn");
        awaitOk();
        assertEquals(b.uid, result.ok.getString("uid"));
    }

    /** The switch flow cancels through the bind callback, also from the welcome dialog's switch page, and switches with the stored account. */
    @Test
    public void switchAccount() {
        LoginRoutes.Account a = stored("player01", "secret1");
        AccountPrefs.setLoggedIn(activity, true);
        // Back on the switch page opened by startBind must give this cancel message; the looper
        // runs first so the callback has arrived.
        LoginManager.getInstance().startBind(activity, result);
        page("rsdk_user_switch_enter_btn");
        back();
        ShadowLooper.idleMainLooper();
        assertEquals("切换账号取消!", result.cancel);
        // Clearing cancel means the next assertion can only pass on a new cancel, this time from
        // the switch page reached through the welcome dialog.
        result.cancel = null;
        LoginManager.getInstance().startBind(activity, result);
        click("rsdk_user_switch_enter_btn");
        shown(LoginDialog2.class).findViewById(ResUtils.getId("rsdk_user_welcome_switch_btn", activity)).performClick();
        page("rsdk_user_switch_enter_btn");
        back();
        assertEquals("切换账号取消!", result.cancel);
        LoginManager.getInstance().startBind(activity, result);
        click("rsdk_user_switch_enter_btn");
        awaitOk();
        assertEquals(a.uid, result.ok.getString("uid"));
    }

    /** Logout reaches the result callback and ends the logged-in state. */
    @Test
    public void logoutNotifies() {
        // A one-element array lets the anonymous callback store the bundle, since it can only use
        // final locals.
        final Bundle[] got = {null};
        LoginManager.getInstance().setResultCallback(new RSResultCallback() {
            public void onSuccess(Bundle bundle) {
                got[0] = bundle;
            }

            public void onFail(String msg) {
            }
        });
        lr.addAccount("player01", "secret1", "", "1");
        login("player01", "secret1");
        awaitOk();
        LoginManager.getInstance().logout();
        assertNotNull(got[0]);
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }

    // ---------- helpers ----------

    private void start() {
        // Runs the main looper so the first dialog is showing before the caller searches for its
        // views.
        LoginManager.getInstance().startLogin(activity, result);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the account login page, fills it in and submits, returning the dialog that holds
     * the name field.
     */
    private Dialog login(String name, String pwd) {
        start();
        Dialog d = page("rsdk_user_login_user_name_et");
        type("rsdk_user_login_user_name_et", name);
        type("rsdk_user_login_user_pwd_et", pwd);
        click("rsdk_user_login_login_btn");
        return d;
    }

    /** An account the server knows and the device stored from an earlier login. */
    private LoginRoutes.Account stored(String name, String pwd) {
        // Registers the account on the server, then saves it on the device twice: in AccountStore,
        // which loadAccount reads, and in AccountRecords, which backs the account list.
        LoginRoutes.Account a = lr.addAccount(name, pwd, "", "1");
        AccountInfo info = new AccountInfo();
        info.setUserName(name);
        info.setAccountName(name);
        info.setPassword(pwd);
        AccountStore.saveAccount(activity, info);
        AccountRecords.saveLocal(activity, info);
        return a;
    }

    /** The URL loaded in the latest shown web dialog that starts with prefix, or null. */
    private String webDialogUrl(String prefix) {
        // Searches the newest dialog first and reads the URL only when the content view's first
        // child is a WebView.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = ((ViewGroup) shown.get(i).findViewById(android.R.id.content)).getChildAt(0);
            String url = v instanceof WebView ? Shadows.shadowOf((WebView) v).getLastLoadedUrl() : null;
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
        }
        return null;
    }

    /** Drags the captcha slider to the answer plus offset (view pixels). */
    private void slide(int offset) {
        // Waits until the block is enabled, back at x 0 and no longer covered by the loading view,
        // so a fresh captcha is ready.
        final Dialog d = shown(CaptchaDialog.class);
        await(new Cond() {
            public boolean holds() {
                View block = d.findViewById(ResUtils.getId("rsdk_iv_captcha_slide_block", activity));
                return block.isEnabled() && block.getX() == 0
                        && !d.findViewById(ResUtils.getId("rsdk_ll_captcha_loading_view", activity)).isShown();
            }
        });
        List<StubServer.Call> loads = server.requests("/captcha/get");
        // The answer belongs to the capt_token of the latest /captcha/get request, which is the
        // captcha now on screen.
        int answer = lr.captchaAnswer(loads.get(loads.size() - 1).param("capt_token"));
        View track = d.findViewById(ResUtils.getId("rsdk_rl_captcha_slider_content", activity));
        View block = d.findViewById(ResUtils.getId("rsdk_iv_captcha_slide_block", activity));
        // Scales the answer from image pixels to track pixels and adds the offset. For example,
        // answer 60, track width 600 and IMG_W 300 give 60*600/300 = 120, or 90 with offset -30.
        // The int product is formed before the float division.
        float to = answer * track.getWidth() / (float) LoginRoutes.IMG_W + offset;
        long t = SystemClock.uptimeMillis();
        // Down at (5,5), a move by the target distance 300 ms later, and up at the same point 100
        // ms after that.
        block.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        block.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 5 + to, 5, 0));
        block.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 5 + to, 5, 0));
    }

    private ListView popupList() {
        // Gives the list a measure and a 300x400 layout, so it builds child rows for getChildAt.
        ListView list = (ListView) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        list.measure(0, 0);
        list.layout(0, 0, 300, 400);
        return list;
    }

    /**
     * Waits for a showing dialog of the type and returns the first match in list order, unlike
     * find, which searches from the newest.
     */
    private Dialog shown(final Class<?> type) {
        await(new Cond() {
            public boolean holds() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (type.isInstance(d) && d.isShowing()) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** The showing dialog that holds a view with this id. */
    private Dialog page(final String id) {
        await(new Cond() {
            public boolean holds() {
                return find(id) != null;
            }
        });
        return find(id);
    }

    /**
     * Searches the newest dialog first and requires both the dialog and the view to be showing, so
     * views on hidden pages are skipped.
     */
    private Dialog find(String id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).findViewById(ResUtils.getId(id, activity));
            if (shown.get(i).isShowing() && v != null && v.isShown()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View view(String id) {
        return page(id).findViewById(ResUtils.getId(id, activity));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * setText replaces the whole text, unlike the append loops used to imitate typing.
     */
    private void type(String id, String value) {
        ((TextView) view(id)).setText(value);
    }

    private void click(String id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends back down and up to the dialog holding rsdk_user_ml_content_rl, then runs the looper.
     * That view must be showing, otherwise find returns null.
     */
    private void back() {
        Dialog d = find("rsdk_user_ml_content_rl");
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private void awaitOk() {
        await(new Cond() {
            public boolean holds() {
                return result.ok != null;
            }
        });
    }

    private void awaitToast(final String text) {
        await(new Cond() {
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Polls up to 250 times. Each round runs the main looper for 50 ms of simulated time, checks
     * the condition and sleeps 20 ms, so a failure comes after at least about 5 s of real time and
     * reports the latest toast.
     */
    private void await(Cond c) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (c.holds()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
