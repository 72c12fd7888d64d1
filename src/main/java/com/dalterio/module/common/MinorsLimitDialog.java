/*
 * Blocking dialog that shows tip text and closes only through its confirm button. setTips works
 * before or after the view exists: it stores the text and, once the view is built, also updates it
 * live. setUiBeforeShow writes the stored text on every show.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

/**
 * Shown when the server ends a minor's play time; shows the server's tips until confirmed.
 */
public class MinorsLimitDialog extends BaseDialog<MinorsLimitDialog> {

    private TextView tipsText;
    private View confirmButton;
    /**
     * Kept so that tips set before onCreateView still appear when the dialog is shown.
     */
    private String tips;

    public MinorsLimitDialog(Context context) {
        super(context, true);
    }

    public MinorsLimitDialog setTips(String tips) {
        this.tips = tips;
        // tipsText is null until onCreateView runs, so early calls only store the text.
        if (tipsText != null) {
            tipsText.setText(tips);
        }
        return this;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_online_minors_limit_layout", mContext), null);
        tipsText = view.findViewById(ResUtils.getId("rsdk_online_minors_tips", mContext));
        confirmButton = view.findViewById(ResUtils.getId("rsdk_online_minors_confirm", mContext));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        tipsText.setText(tips);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; no callback tells the caller that the user confirmed.
                dismiss();
            }
        });
    }
}
