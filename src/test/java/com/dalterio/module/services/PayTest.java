/*
 * Robolectric tests of userPay in the SDK's own flow. After a checked call the SDK starts
 * PayActivity from the game activity; openPayPage turns that intent into a live activity so the
 * test can click its buttons. Results reach the recorder as "onPayFail:reason" strings, and the
 * order the page posted is read back from the StubServer's /pay/order requests. Each call after a
 * failed one is preceded by later() or a fresh flow, since the SDK refuses a second call of one
 * API within 300 ms.
 */
package com.dalterio.module.services;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.pay.PayActivity;
import com.dalterio.module.pay.SelectMoneyDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pay in the SDK's own flow, through the pay page, against the unpaid stand-in billing. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends ServicesBase {

    /**
     * Robolectric does not launch started activities itself, so this waits for the intent the SDK
     * started and builds and sets up PayActivity from it.
     */
    private ActivityController<PayActivity> openPayPage() {
        return Robolectric.buildActivity(PayActivity.class, awaitStarted()).setup();
    }

    /** The pay page posts the order; billing leaves it unpaid, so the game gets onPayFail. */
    @Test
    public void payPageUnpaidFails() throws Exception {
        initSdk();
        login();
        msdk.userPay(activity, order("6"));
        PayActivity page = openPayPage().get();
        // Confirm posts the order; the server leaves it unpaid, so the page ends in a failure.
        page.findViewById(ResUtils.getId("rsdk_svc_confirm", page)).performClick();
        awaitCall("onPayFail");
        // The text after the colon is the first argument the SDK passed to onPayFail.
        assertEquals("onPayFail:订单未支付", call("onPayFail"));
        // The page finishes itself after reporting the failure.
        assertTrue(page.isFinishing());
        // trade_data holds the order as a JSON string; order("6") filled order_no with "order_no1"
        // and money with "6".
        JSONObject posted = new JSONObject(server.requests("/pay/order").get(0).param("trade_data"));
        assertEquals("order_no1", posted.getString("order_no"));
        assertEquals("6", posted.getString("money"));
    }

    /** Not logged in and an empty field fail at once; money "0" asks for an amount; closing the page cancels. */
    @Test
    public void payMistakes() throws Exception {
        initSdk();
        msdk.userPay(activity, order("6"));
        // Without a login the failure is reported without any page being started.
        awaitCall("onPayFail:支付失败，用户未登录！");
        login();
        calls.clear();
        HashMap<String, String> missing = order("6");
        // A single empty field is enough to fail before any page opens, as the next assertion
        // checks.
        missing.put("role_name", "");
        msdk.userPay(activity, missing);
        awaitCall("onPayFail:支付参数为空");
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // later keeps the next userPay past the 300 ms the SDK keeps between two calls of one API.
        later();
        calls.clear();
        // Money "0" makes the SDK show SelectMoneyDialog instead of the pay page.
        msdk.userPay(activity, order("0"));
        Dialog dialog = awaitDialog(SelectMoneyDialog.class);
        ViewGroup options = dialog.findViewById(ResUtils.getId("rsdk_svc_options", activity));
        // The second option reads "30元"; clicking it starts the pay page with that amount in its
        // content text.
        assertEquals("30元", ((TextView) options.getChildAt(1)).getText().toString());
        options.getChildAt(1).performClick();
        ActivityController<PayActivity> controller = openPayPage();
        PayActivity page = controller.get();
        assertTrue(((TextView) page.findViewById(ResUtils.getId("rsdk_svc_content", page))).getText().toString().contains("30元"));
        page.findViewById(ResUtils.getId("rsdk_svc_cancel", page)).performClick();
        assertTrue(page.isFinishing());
        // onPayFail with pay_cancel only arrives once the controller has driven the page through
        // pause, stop and destroy.
        controller.pause().stop().destroy();
        awaitCall("onPayFail");
        assertEquals("onPayFail:pay_cancel", call("onPayFail"));
        // A cancelled page posts no order.
        assertTrue(server.requests("/pay/order").isEmpty());
    }
}
