/*
 * One-button message dialog: shows the given text and, once confirmed, dismisses itself and then
 * calls the optional ConfirmListener. Cancelling is turned off before each show, so the button is
 * the only way out.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

/**
 * 只有“确定”按钮的提示框，必须点确定关闭。
 */
public class ConfirmDialog extends BaseDialog<ConfirmDialog> {

    private final String message;
    private final ConfirmListener listener;

    public ConfirmDialog(Context context, String message, ConfirmListener listener) {
        super(context, true);
        this.message = message;
        this.listener = listener;
    }

    @Override
    public View onCreateView() {
        View view = View.inflate(mContext, ResUtils.getLayoutId("rsdk_common_confirm_layout", mContext), null);
        ((TextView) view.findViewById(ResUtils.getId("rsdk_common_confirm_msg_tv", mContext))).setText(message);
        view.findViewById(ResUtils.getId("rsdk_common_confirm_btn", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first so the listener can open another dialog without this one still
                // showing; with a null listener the button only closes.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        // Set before every show so that back presses and outside taps never close the dialog
        // around the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
