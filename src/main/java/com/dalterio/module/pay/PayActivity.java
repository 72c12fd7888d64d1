/*
 * Runs the checkout screen. PayActivityLauncher stores the callback and starts this activity with
 * the pay URL and trade data as extras. onCreate fills a shared message-dialog layout with the
 * order summary, and the confirm button posts the trade data. Every exit path (answer, request
 * failure, destruction) gets the callback from PayActivityLauncher.take(), which clears it.
 * Whichever path runs first reports, and later ones find null. So the cancel in onDestroy fires
 * only when no answer took the callback first.
 */
package com.dalterio.module.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.callback.RSActionCallback;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ResUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 收银台: shows the order and, on "确认支付", posts it to the pay URL. The answer's data.pay_state 1
 * means paid; anything else fails the payment. Closing the page cancels it.
 */
public class PayActivity extends Activity {

    /**
     * Package-private so PayActivityLauncher writes the same extra keys this class reads.
     */
    static final String EXTRA_PAY_URL = "pay_url";
    static final String EXTRA_TRADE_DATA = "trade_data";

    private TextView contentText;
    private View payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View ids are looked up by resource name through ResUtils.
        View view = getLayoutInflater().inflate(ResUtils.getLayoutId("rsdk_svc_message_dialog", this), null);
        setContentView(view);
        ((TextView) view.findViewById(ResUtils.getId("rsdk_svc_title", this))).setText(ResUtils.getString("rsdk_pay_title", this));
        contentText = view.findViewById(ResUtils.getId("rsdk_svc_content", this));
        contentText.setText(orderText(getIntent().getStringExtra(EXTRA_TRADE_DATA)));
        payButton = view.findViewById(ResUtils.getId("rsdk_svc_confirm", this));
        ((TextView) payButton).setText(ResUtils.getString("rsdk_pay_confirm", this));
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        view.findViewById(ResUtils.getId("rsdk_svc_cancel", this)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Input {"order_name":"Gold","money":"6"} gives the order-name label plus Gold, a newline,
     * then the money label, 6 and the yuan label. Missing keys show as empty text. Text that is
     * not JSON falls back to the order tip string.
     */
    private String orderText(String tradeData) {
        try {
            JSONObject order = new JSONObject(tradeData);
            return ResUtils.getString("rsdk_pay_order_name", this) + order.optString("order_name") + "\n"
                    + ResUtils.getString("rsdk_pay_money", this) + order.optString("money")
                    + ResUtils.getString("rsdk_pay_yuan", this);
        } catch (Exception e) {
            return ResUtils.getString("rsdk_pay_order_tips", this);
        }
    }

    /** Posts form {trade_data}; data {"order_no":..,"pay_state":0|1}. */
    private void pay() {
        // Disabled so repeated taps cannot post the order twice; every answer finishes the
        // activity, so it is never re-enabled.
        payButton.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("trade_data", getIntent().getStringExtra(EXTRA_TRADE_DATA));
        HttpClient.post(getIntent().getStringExtra(EXTRA_PAY_URL), params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                String orderNo = null;
                try {
                    JSONObject data = new JSONObject(response.data);
                    // Only pay_state 1 sets orderNo. Any other value, a missing key or unreadable
                    // data leaves it null, which leads to onFailed below.
                    if (data.optInt("pay_state") == 1) {
                        orderNo = data.optString("order_no");
                    }
                } catch (Exception e) {
                    // unreadable answer: not paid
                }
                // Taking the callback clears it, so the onDestroy that follows finish() finds null
                // and reports no cancel.
                RSActionCallback callback = PayActivityLauncher.take();
                if (callback != null && orderNo != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("order_no", orderNo);
                    callback.onSuccess(bundle);
                } else if (callback != null) {
                    callback.onFailed(ResUtils.getString("rsdk_pay_unpaid", PayActivity.this));
                }
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                RSActionCallback callback = PayActivityLauncher.take();
                if (callback != null) {
                    // The HTTP layer's failure text reaches the game unchanged.
                    callback.onFailed(msg);
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left without an answer (close, back key): the payment is cancelled.
        RSActionCallback callback = PayActivityLauncher.take();
        if (callback != null) {
            callback.onCancel("pay_cancel");
        }
    }
}
