/*
 * Privacy notice dialog with agree and disagree buttons. setUiBeforeShow builds a default title
 * and HTML content with agreement and privacy links, then overrides them with data.title and
 * data.content from the raw JSON response when these are present. Agreeing dismisses and calls the
 * listener, while disagreeing only dismisses. The disagree button, back presses and outside taps
 * are available only if setCancelEnabled(true) was called before showing.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalterio.framework.config.UrlConfig;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BaseDialog;

import org.json.JSONObject;

/**
 * 隐私公告: shows the server's notice (data.title / data.content of the raw answer) or, without
 * one, the default notice with the agreement and privacy links. Only confirming calls the listener.
 */
public class NoticeDialog extends BaseDialog<NoticeDialog> {

    public interface Listener {
        void onConfirm();
    }

    /**
     * Raw server answer; null or unparseable text keeps the default notice.
     */
    private final String response;
    /**
     * Defaults to false, so unless enabled the user can only agree.
     */
    private boolean cancelEnabled;
    private Listener listener;
    private TextView titleText;
    private TextView contentText;
    private Button cancelButton;

    public NoticeDialog(Context context) {
        // Passes a null response, so this form always shows the default notice.
        this(context, null);
    }

    public NoticeDialog(Context context, String response) {
        super(context, true);
        this.response = response;
    }

    /** Lets the user close the notice without agreeing (channel flow). */
    public NoticeDialog setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
        return this;
    }

    public NoticeDialog setOnConfirmListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_svc_message_dialog", mContext), null);
        titleText = view.findViewById(ResUtils.getId("rsdk_svc_title", mContext));
        contentText = view.findViewById(ResUtils.getId("rsdk_svc_content", mContext));
        cancelButton = view.findViewById(ResUtils.getId("rsdk_svc_cancel", mContext));
        Button confirmButton = view.findViewById(ResUtils.getId("rsdk_svc_confirm", mContext));
        cancelButton.setText(ResUtils.getString("rsdk_notice_disagree", mContext));
        confirmButton.setText(ResUtils.getString("rsdk_notice_agree", mContext));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing only closes; the listener is not called.
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Defaults are built first so that any parse failure below still leaves a complete title
        // and content.
        String title = ResUtils.getString("rsdk_notice_default_title", mContext);
        // HTML string whose two anchors become tappable through the LinkMovementMethod set below.
        String content = ResUtils.getString("rsdk_notice_default_content", mContext)
                + "<br/><a href=\"" + UrlConfig.protocolUrl + "\">" + ResUtils.getString("rsdk_notice_protocol", mContext)
                + "</a> <a href=\"" + UrlConfig.privacyUrl + "\">" + ResUtils.getString("rsdk_notice_privacy", mContext) + "</a>";
        try {
            // A null response, invalid JSON or a missing data object throws, and the catch below
            // keeps the defaults.
            JSONObject data = new JSONObject(response).getJSONObject("data");
            // optString falls back field by field, so a response with only a title keeps the
            // default content and its links.
            title = data.optString("title", title);
            content = data.optString("content", content);
        } catch (Exception e) {
            // no server notice: the default one stays
        }
        titleText.setText(title);
        // Server content is also parsed as HTML, so it can carry its own links.
        contentText.setText(Html.fromHtml(content));
        // Without this the anchors are displayed but do nothing when tapped.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        // One flag drives the disagree button, back presses and outside taps together.
        cancelButton.setVisibility(cancelEnabled ? View.VISIBLE : View.GONE);
        setCancelable(cancelEnabled);
        setCanceledOnTouchOutside(cancelEnabled);
    }
}
