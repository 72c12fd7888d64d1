/*
 * Shows a page inside a title-less, transparent dialog that back and outside touches cannot close.
 * Whatever closes it, the dismiss listener destroys any page still attached, then tells the
 * CloseListener whether PageHost.goBack caused the close, read from the wentBack flag that goBack
 * sets before dismissing.
 */
package com.dalterio.module.account.host;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.dalterio.framework.log.Logger2;

/**
 * 以对话框承载Page：对话框关闭时销毁Page，并告知 closeListener 是否因返回而关闭
 */
public class DialogHost extends PageHost {

    public DialogHost(Context context, final CloseListener closeListener) {
        super(context);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the dialog closes only through goBack or a direct dismiss.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // goBack(true) has already destroyed and cleared the page, so this null check
                // prevents a second onDestroy.
                if (page != null) {
                    page.onDestroy();
                    page = null;
                }
                if (closeListener != null) {
                    closeListener.onClose(wentBack);
                }
            }
        });
    }

    public interface CloseListener {
        void onClose(boolean back);
    }

    public void onMessage(String msg) {
        Logger2.log("DialogHost", "page message --> " + msg);
    }
}
