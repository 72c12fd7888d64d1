package com.dalterio.module.pay;

import android.app.Activity;
import android.content.Intent;

import com.dalterio.framework.callback.RSActionCallback;

/**
 * Opens the pay page (PayActivity) for an order; its result reaches the callback once.
 */
public class PayActivityLauncher {

    private static RSActionCallback sCallback;

    /** payUrl receives the form {trade_data}; see PayActivity for the answer it reads. */
    public static void launch(Activity activity, String payUrl, String tradeData, RSActionCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(PayActivity.EXTRA_PAY_URL, payUrl);
        intent.putExtra(PayActivity.EXTRA_TRADE_DATA, tradeData);
        activity.startActivity(intent);
    }

    /** The waiting callback, handed out once. */
    static RSActionCallback take() {
        RSActionCallback callback = sCallback;
        sCallback = null;
        return callback;
    }
}
