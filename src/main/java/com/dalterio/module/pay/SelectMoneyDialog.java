/*
 * Offers a fixed list of recharge amounts in the shared message-dialog layout. onCreateView hides
 * the content text and confirm button, reveals the options row and adds one button per amount.
 * Tapping an amount or cancel dismisses the dialog first and then tells the listener.
 */
package com.dalterio.module.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

/**
 * 选择充值金额: shown when the game pays with money "0"; the picked amount (yuan) is handed back.
 */
public class SelectMoneyDialog extends BaseDialog<SelectMoneyDialog> {

    public interface OnMoneySelectListener {
        void onMoneySelected(String money);

        void onCancel();
    }

    /**
     * Amounts are handed back as these strings. Each label appends the yuan resource string, e.g.
     * "68" shows as 68 followed by that suffix.
     */
    private static final String[] AMOUNTS = {"6", "30", "68", "128", "328", "648"};

    private final OnMoneySelectListener listener;

    public SelectMoneyDialog(Context context, OnMoneySelectListener listener) {
        super(context, true);
        this.listener = listener;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_svc_message_dialog", mContext), null);
        ((TextView) view.findViewById(ResUtils.getId("rsdk_svc_title", mContext))).setText(ResUtils.getString("rsdk_pay_select_money", mContext));
        view.findViewById(ResUtils.getId("rsdk_svc_content", mContext)).setVisibility(View.GONE);
        view.findViewById(ResUtils.getId("rsdk_svc_confirm", mContext)).setVisibility(View.GONE);
        LinearLayout options = view.findViewById(ResUtils.getId("rsdk_svc_options", mContext));
        options.setVisibility(View.VISIBLE);
        // Final so each anonymous click listener captures its own iteration's amount.
        for (final String amount : AMOUNTS) {
            Button button = new Button(mContext);
            button.setText(amount + ResUtils.getString("rsdk_pay_yuan", mContext));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    listener.onMoneySelected(amount);
                }
            });
            options.addView(button);
        }
        view.findViewById(ResUtils.getId("rsdk_svc_cancel", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });
        // The back key and outside touches do not dismiss it, so leaving goes through an amount
        // button or cancel, and each of those informs the listener.
        setCancelable(false);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
    }
}
