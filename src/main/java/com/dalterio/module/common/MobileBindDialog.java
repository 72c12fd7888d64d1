/*
 * Two-button dialog suggesting that a phone number be bound. Each button dismisses the dialog,
 * then calls the optional listener's onNo or onYes. Outside taps are turned off before each show;
 * no other cancel setting is made here, so any other way of closing calls neither method.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.view.View;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

/**
 * 登录后建议绑定手机号的提示框。
 */
public class MobileBindDialog extends BaseDialog<MobileBindDialog> {

    /**
     * Optional; when null, both buttons only close the dialog.
     */
    private MobileBindListener listener;

    public MobileBindDialog(Context context) {
        super(context, true);
    }

    public MobileBindDialog setListener(MobileBindListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView() {
        View view = View.inflate(mContext, ResUtils.getLayoutId("rsdk_common_mobile_bind_layout", mContext), null);
        view.findViewById(ResUtils.getId("rsdk_common_mobile_bind_no_btn", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first so the listener can show its next screen without this one still
                // showing.
                dismiss();
                if (listener != null) {
                    listener.onNo();
                }
            }
        });
        view.findViewById(ResUtils.getId("rsdk_common_mobile_bind_yes_btn", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onYes();
                }
            }
        });
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        // Only outside taps are blocked; the cancelable state is left as it is.
        setCanceledOnTouchOutside(false);
    }

    public interface MobileBindListener {
        void onNo();

        void onYes();
    }
}
