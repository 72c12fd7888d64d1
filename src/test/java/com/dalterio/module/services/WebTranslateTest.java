/*
 * Robolectric tests of the customer service dialog, the web pages, the login page's help link and
 * the translation calls, each started from MsdkManager. WebViews inside dialogs are found by id,
 * and the Robolectric shadow gives the last URL each one loaded. Signed URLs are checked by
 * recomputing the signature over their query parameters. The translation test fires four requests
 * at once and waits for four results, since the replies may arrive in any order.
 */
package com.dalterio.module.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.common.CommonWebActivity;
import com.dalterio.module.common.CustomerServiceDialog;
import com.dalterio.module.googletranslate.GoogleTranslateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customer service, web pages, translation - each from MsdkManager. */
@RunWith(RobolectricTestRunner.class)
public class WebTranslateTest extends ServicesBase {

    /**
     * The id is resolved against the activity's resources but looked up inside the dialog's views.
     */
    private WebView webView(Dialog dialog) {
        return dialog.findViewById(ResUtils.getId("rsdk_svc_web_view", activity));
    }

    /** The customer service dialog opens the signed device-info URL; a picked file reaches the page. */
    @Test
    public void customerServiceOpensSignedUrl() {
        initSdk();
        login();
        msdk.openSdkCustomerService(activity);
        WebView web = webView(awaitDialog(CustomerServiceDialog.class));
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Only the part before '?' is compared, so the query parameters can be checked one by one
        // below.
        assertEquals(server.baseUrl() + "page/service", url.toString().substring(0, url.toString().indexOf('?')));
        HashMap<String, String> params = new HashMap<>();
        for (String key : url.getQueryParameterNames()) {
            params.put(key, url.getQueryParameter(key));
        }
        // sign and openid are removed, and the signature is recomputed over the rest with the app
        // key that AccountPrefs holds.
        String sign = params.remove("sign");
        params.remove("openid");
        assertEquals(RequestParams.computeSign(params, AccountPrefs.getAppKey(activity)), sign);
        // The URL must carry the logged-in user's non-empty access token.
        assertFalse(params.get("access_token").isEmpty());

        // A holder array lets the anonymous callback hand the picked Uris back to the test.
        final Uri[][] picked = new Uri[1][];
        // The chooser is opened directly on the WebChromeClient the dialog installed, with
        // parameters that ask for images.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Uri shot = Uri.parse("content://media/1");
        // The picked file comes back through msdk.onActivityResult with the dialog's request code;
        // the SDK hands its Uri to the waiting callback as a one-element array.
        msdk.onActivityResult(CustomerServiceDialog.FILE_CHOOSER_CODE, Activity.RESULT_OK, new Intent().setData(shot));
        assertArrayEquals(new Uri[]{shot}, picked[0]);
    }

    /** A web page opens in CommonWebActivity, or in a dialog for the dialog type. */
    @Test
    public void webPageOpensInActivityOrDialog() {
        initSdk();
        String page = server.baseUrl() + "page/help";
        // The "rs_web_page" type starts CommonWebActivity; "rs_web_dialog_type" below shows a
        // dialog instead.
        msdk.openSdkWebPage(activity, page, "rs_web_page");
        // The started intent is built into the activity, whose WebView must have loaded the page.
        CommonWebActivity web = Robolectric.buildActivity(CommonWebActivity.class, awaitStarted()).setup().get();
        assertEquals(page, shadowOf((WebView) web.findViewById(ResUtils.getId("rsdk_svc_web_view", web))).getLastLoadedUrl());
        msdk.openSdkWebPage(activity, page, "rs_web_dialog_type");
        awaitDialog(Dialog.class);
    }

    /** The login page's help icon shows once the error report got an id, and opens the help page with it. */
    @Test
    public void helpPageFromLoginPage() {
        initSdk();
        // Without a stored account userLogin shows the login dialog; the help icon only becomes
        // visible once the error report has been answered.
        msdk.userLogin(activity);
        final int help = ResUtils.getId("rsdk_user_need_help", activity);
        await(new Cond() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(help) != null && d.findViewById(help).getVisibility() == View.VISIBLE;
            }
        });
        // The error report goes to /track/error with type "error_log"; the id the server returns,
        // "E1", becomes the help page's id parameter.
        assertEquals("error_log", server.requests("/track/error").get(0).param("type"));
        ShadowDialog.getLatestDialog().findViewById(help).performClick();
        // The help page URL travels as the "webUrl" extra of the started intent.
        Uri url = Uri.parse(shadowOf(activity).getNextStartedActivity().getStringExtra("webUrl"));
        assertEquals("/page/help", url.getPath());
        assertEquals("E1", url.getQueryParameter("id"));
    }

    /** Translation, language detection and the pair check; an unsupported language fails with the server's code. */
    @Test
    public void translation() {
        initSdk();
        final List<String> results = new CopyOnWriteArrayList<>();
        GoogleTranslateListener listener = new GoogleTranslateListener() {
            public void onSuccess(String result) {
                results.add(result);
            }

            public void onFail(int code, String msg) {
                results.add(code + " " + msg);
            }
        };
        msdk.googleTranslate2("你好", "zh", "en", listener);
        msdk.googleDetectLanguage2("こんにちは", listener);
        msdk.googleCheckSupportLanguage2("zh", "ko", listener);
        // "xx" is not a supported language, so this request ends in onFail with the server's code
        // 4002.
        msdk.googleTranslate2("hello", "en", "xx", listener);
        await(new Cond() {
            public boolean holds() {
                return results.size() == 4;
            }
        });
        // containsAll ignores order: the translation "hello", the detected "ja", the pair check
        // "true" and the failure text built as code, space, message.
        assertTrue(results.toString(), results.containsAll(java.util.Arrays.asList("hello", "ja", "true", "4002 unsupported language")));
    }
}
