/*
 * Debug confirmation dialog: shows a message, then dismisses and calls the listener's onConfirm or
 * onCancel for the matching button. One instance can be reused: update swaps the message and
 * listener, and setUiBeforeShow writes the message into the view each time the dialog is shown.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

/**
 * 调试确认框 (debug builds): shows the data of an API call; the call goes on only on confirm.
 */
public class DebugDialog extends BaseDialog<DebugDialog> {

    /**
     * Exactly one of these is called per button press, after dismiss.
     */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private String message;
    private Listener listener;
    private TextView contentText;

    public DebugDialog(Context context, String message, Listener listener) {
        super(context, true);
        this.message = message;
        this.listener = listener;
    }

    /** Replaces the text and listener for the next show. */
    public void update(String message, Listener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_svc_message_dialog", mContext), null);
        ((TextView) view.findViewById(ResUtils.getId("rsdk_svc_title", mContext))).setText(ResUtils.getString("rsdk_debug_title", mContext));
        // Kept as a field so setUiBeforeShow can refresh it on every show.
        contentText = view.findViewById(ResUtils.getId("rsdk_svc_content", mContext));
        Button cancelButton = view.findViewById(ResUtils.getId("rsdk_svc_cancel", mContext));
        Button confirmButton = view.findViewById(ResUtils.getId("rsdk_svc_confirm", mContext));
        // Both buttons read the listener field at click time, so a listener set through update
        // applies to the next press.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Called without a null check, so a non-null listener is required.
                listener.onCancel();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onConfirm();
            }
        });
        // Back cannot close the dialog, so one of the buttons must decide; outside taps are not
        // changed here.
        setCancelable(false);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        contentText.setText(message);
    }
}
