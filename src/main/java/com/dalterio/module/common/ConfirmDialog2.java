/*
 * Real-name verification prompt with two modes, chosen before it is shown. In prompt mode the main
 * button hides the dialog and opens IdVerifyPage in a DialogHost, whose close result either shows
 * this dialog again or dismisses it. The later button, present only when not forced, dismisses and
 * calls onConfirm. In id-info mode the dialog shows the name and ID number, and the main button
 * confirms. The builder setters only store values, which setUiBeforeShow reads, so they must be
 * set before show.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.module.account.host.DialogHost;
import com.dalterio.module.idverify.IdVerifyPage;

/**
 * 实名认证提示：强制时只能去认证；非强制可稍后认证（onConfirm 继续流程）。
 * 实名信息模式显示姓名和身份证号，确认后 onConfirm。
 */
public class ConfirmDialog2 extends BaseDialog<ConfirmDialog2> {

    /**
     * When true the user cannot skip: the later button is hidden and only verification leads on.
     */
    private boolean force;
    private ConfirmListener listener;
    /**
     * Switches the texts, the info rows and what the main button does.
     */
    private boolean idInfoMode;
    private String realName;
    private String idNumber;
    private TextView titleText;
    private TextView contentText;
    private TextView nameText;
    private TextView idText;
    private Button laterButton;
    private Button okButton;

    public ConfirmDialog2(Context context, boolean force, ConfirmListener listener) {
        super(context, true);
        this.force = force;
        this.listener = listener;
    }

    public ConfirmDialog2 showIdInfo(boolean show) {
        this.idInfoMode = show;
        return this;
    }

    public ConfirmDialog2 setRealName(String realName) {
        this.realName = realName;
        return this;
    }

    public ConfirmDialog2 setIdNumber(String idNumber) {
        this.idNumber = idNumber;
        return this;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_common_confirm2_layout", mContext), null);
        titleText = view.findViewById(ResUtils.getId("rsdk_rn_confirm2_title_tv", mContext));
        contentText = view.findViewById(ResUtils.getId("rsdk_rn_confirm2_content_tv", mContext));
        nameText = view.findViewById(ResUtils.getId("rsdk_rn_confirm2_name_tv", mContext));
        idText = view.findViewById(ResUtils.getId("rsdk_rn_confirm2_id_tv", mContext));
        laterButton = view.findViewById(ResUtils.getId("rsdk_rn_confirm2_later_btn", mContext));
        okButton = view.findViewById(ResUtils.getId("rsdk_rn_confirm2_ok_btn", mContext));
        // Not cancelable, so the dialog closes only through confirm or through the verify page's
        // close result.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
        // The name and ID rows appear only in id-info mode.
        int infoVisibility = idInfoMode ? View.VISIBLE : View.GONE;
        nameText.setVisibility(infoVisibility);
        idText.setVisibility(infoVisibility);
        // Shown only when both flags are false. For example, force=false with idInfoMode=false
        // shows it, while either flag set to true hides it.
        laterButton.setVisibility(idInfoMode || force ? View.GONE : View.VISIBLE);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        if (idInfoMode) {
            titleText.setText(ResUtils.getString("rsdk_rn_info_title", mContext));
            contentText.setText(ResUtils.getString("rsdk_rn_info", mContext));
            // The label resource is prefixed directly to the stored value.
            nameText.setText(ResUtils.getString("rsdk_fw_name", mContext) + realName);
            idText.setText(ResUtils.getString("rsdk_fw_id_card", mContext) + idNumber);
            okButton.setText(ResUtils.getString("rsdk_fw_confirm", mContext));
        } else {
            titleText.setText(ResUtils.getString("rsdk_fw_id_verify", mContext));
            contentText.setText(ResUtils.getString("rsdk_rn_prompt", mContext));
            okButton.setText(ResUtils.getString("rsdk_rn_verify_now", mContext));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // idInfoMode is read at click time, so the branch follows the mode in effect when
                // the dialog was shown.
                if (idInfoMode) {
                    confirm();
                } else {
                    openVerifyPage();
                }
            }
        });
    }

    /**
     * Dismisses, then notifies; the listener is optional.
     */
    private void confirm() {
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * 打开实名认证页；从认证页返回时重新显示本提示，认证页自行关闭时本提示随之关闭
     */
    private void openVerifyPage() {
        // Uses hide, not dismiss, so the same dialog can be shown again from the close listener.
        hide();
        DialogHost host = new DialogHost(mContext, new DialogHost.CloseListener() {
            @Override
            public void onClose(boolean back) {
                // The dismiss branch does not call onConfirm, so the listener is not told when the
                // verify page closes itself.
                if (back) {
                    show();
                } else {
                    dismiss();
                }
            }
        });
        host.showPage(new IdVerifyPage(host));
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
