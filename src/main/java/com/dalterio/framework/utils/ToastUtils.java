/*
 * Shows a short toast from any thread, directly on the main thread and by posting to the main
 * looper otherwise; a null context is ignored.
 */
package com.dalterio.framework.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短提示，可在任意线程调用
 */
public class ToastUtils {

    public static void showShort(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        // Calls from background threads are posted to the main looper, and the final context and
        // message are captured for the Runnable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
