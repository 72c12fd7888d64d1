/*
 * Collects an activation code in a dialog the user cannot cancel and posts it, with the code id,
 * through IdVerifyApi.submitActiveCode. Only a successful answer dismisses the dialog and calls
 * the ActiveCallback's onDone. A failed answer shows the server's message and leaves the dialog
 * open for another try. A second link opens a QQ group with the given key, or the given web page
 * when no app can handle the group link.
 */
package com.dalterio.module.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.module.common.active.ActiveChecker;
import com.dalterio.module.common.api.IdVerifyApi;

/**
 * 激活码输入框：服务端确认激活码后才结束激活流程，不可取消
 */
public class ActiveDialog extends BaseDialog<ActiveDialog> {

    /**
     * Sent as code_id together with the entered code.
     */
    private String codeId;
    /**
     * Page opened when no installed app resolves the QQ link; null or empty means there is no
     * fallback.
     */
    private String url;
    private String qqGroupKey;
    private ActiveChecker.ActiveCallback callback;
    private EditText codeEdit;

    public ActiveDialog(Activity activity, String codeId, String url, String qqGroupKey, ActiveChecker.ActiveCallback callback) {
        super(activity, true);
        this.codeId = codeId;
        this.url = url;
        this.qqGroupKey = qqGroupKey;
        this.callback = callback;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_common_active_layout", mContext), null);
        codeEdit = view.findViewById(ResUtils.getId("rsdk_rn_active_code_et", mContext));
        view.findViewById(ResUtils.getId("rsdk_rn_active_qq_tv", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinQQGroup();
            }
        });
        view.findViewById(ResUtils.getId("rsdk_rn_active_btn", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Back presses and outside taps cannot close the dialog, so onDone is reached only through
        // a successful submit.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void setUiBeforeShow() {
    }

    private void submit() {
        // Trimmed so that a code of only spaces counts as empty and is rejected locally, with no
        // request sent.
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showShort(mContext, ResUtils.getString("rsdk_rn_active_empty", mContext));
            return;
        }
        IdVerifyApi.submitActiveCode(mContext, codeId, code, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // Dismisses before onDone so the callback runs after the dialog is gone; the
                // failure branch never reaches this.
                dismiss();
                callback.onDone();
            }

            @Override
            public void onFailure(int code, String msg) {
                // The numeric failure code is ignored; only the message is shown, and the dialog
                // stays open for a retry.
                ToastUtils.showShort(mContext, msg);
            }
        });
    }

    /** 用QQ群key打开手机QQ加群，未装QQ时打开获取激活码的网页 */
    private void joinQQGroup() {
        // The group key is appended as-is to the fixed deep-link string.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqGroupKey));
        // Switches to the web page only when no activity resolves the deep link and a url exists;
        // otherwise the deep-link intent is still tried.
        if (intent.resolveActivity(mContext.getPackageManager()) == null && !TextUtils.isEmpty(url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShort(mContext, ResUtils.getString("rsdk_rn_no_qq", mContext));
        }
    }
}
