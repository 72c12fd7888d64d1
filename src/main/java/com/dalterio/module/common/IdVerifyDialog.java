/*
 * Shows a real-name check form with a name field and an ID number field, then posts the entered
 * values to the server in encrypted form. onCreateView inflates the layout, looks up each widget
 * by resource name and sets the cancel rules. setUiBeforeShow resets the fields and wires the
 * focus, text and click listeners. The verify button trims and checks both fields, then
 * verifyIdentity hands them to the static requestVerify, which encrypts a JSON body, signs the
 * parameters and posts them. Results reach the caller only through VerifyCallback: onConfirmed
 * from the switch-account button, and onCancelled from a cancel or a successful request.
 */
package com.dalterio.module.common;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpClient;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.request.RequestParams;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BaseDialog;
import com.dalterio.framework.config.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdVerifyDialog extends BaseDialog<IdVerifyDialog> {

    private RelativeLayout contentLayout;
    private ImageButton titleCloseButton;
    private ImageButton switchAccountButton;
    private EditText nameInput;
    private ImageView nameIcon;
    private ImageButton nameClearButton;
    private ImageView nameErrorIcon;
    private TextView nameErrorWarningText;
    private TextView nameErrorText;
    private EditText idInput;
    private ImageView idIcon;

    private ImageButton idClearButton;

    private ImageView idErrorIcon;

    private TextView idErrorWarningText;
    private TextView idErrorText;
    private Button verifyButton;
    private RelativeLayout authCodeLayout;
    private RelativeLayout phoneLayout;
    private LinearLayout agreementLayout;

    /**
     * Receives the dialog's outcome. It may be null, and each call site checks it before use.
     */
    private VerifyCallback callback;
    /**
     * Set from the constructor and applied in onCreateView to decide whether the back key can
     * cancel the dialog. Touches outside the dialog never cancel it either way.
     */
    private boolean cancelable = false;
    /**
     * Kept so setUiBeforeShow can remove the watcher it added earlier before adding a new one, so
     * repeated setup does not stack watchers on the same field.
     */
    private TextWatcher nameWatcher;
    private TextWatcher idWatcher;

    /**
     * The true passed to the base constructor is separate from the cancelable argument, which is
     * only stored here and applied later in onCreateView.
     */
    public IdVerifyDialog(Context context,boolean cancelable,VerifyCallback callback){
        super(context,true);
        this.cancelable = cancelable;
        this.callback = callback;
    }


    @Override
    public View onCreateView() {
        // Each lookup depends on the inflated layout holding a view with that resource name;
        // findViewById returns null when no view has the id, and setUiBeforeShow uses these fields
        // without null checks.
        View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId("rsdk_common_id_verify_layout",mContext),null);
        contentLayout = view.findViewById(ResUtils.getId("rsdk_common_iv_content_rl",mContext));
        titleCloseButton = view.findViewById(ResUtils.getId("rsdk_common_iv_title_close",mContext));
        switchAccountButton = view.findViewById(ResUtils.getId("rsdk_common_iv_switch_account",mContext));
        nameInput = view.findViewById(ResUtils.getId("rsdk_common_vi_name_input_et",mContext));
        nameIcon = view.findViewById(ResUtils.getId("rsdk_common_vi_name_icon_img",mContext));
        nameClearButton = view.findViewById(ResUtils.getId("rsdk_common_vi_name_clear_ibtn",mContext));
        nameErrorIcon = view.findViewById(ResUtils.getId("rsdk_common_vi_name_error_img",mContext));
        nameErrorWarningText = view.findViewById(ResUtils.getId("rsdk_common_vi_name_error_wye_tv",mContext));
        nameErrorText = view.findViewById(ResUtils.getId("rsdk_common_vi_name_error_tv",mContext));
        idInput = view.findViewById(ResUtils.getId("rsdk_common_vi_id_input_et",mContext));
        idIcon = view.findViewById(ResUtils.getId("rsdk_common_vi_id_icon_img",mContext));
        idClearButton = view.findViewById(ResUtils.getId("rsdk_common_vi_id_clear_ibtn",mContext));
        idErrorIcon = view.findViewById(ResUtils.getId("rsdk_common_vi_id_error_img",mContext));
        idErrorWarningText = view.findViewById(ResUtils.getId("rsdk_common_vi_id_error_wye_tv",mContext));
        idErrorText = view.findViewById(ResUtils.getId("rsdk_common_vi_id_error_tv",mContext));
        verifyButton = view.findViewById(ResUtils.getId("rsdk_common_vi_verify_now_btn",mContext));
        authCodeLayout = view.findViewById(ResUtils.getId("rsdk_common_vi_authcode_rl",mContext));
        phoneLayout = view.findViewById(ResUtils.getId("rsdk_common_vi_phone_rl",mContext));
        agreementLayout = view.findViewById(ResUtils.getId("rsdk_common_vi_user_agreement_ll",mContext));
        setCanceledOnTouchOutside(false);
        if(cancelable){
            setCancelable(true);
        }else{
            setCancelable(false);
        }
        // Android calls this listener only on a cancel, such as the back key when cancelable is
        // true, and not on a plain dismiss. Because of that, the dismiss calls in this class do
        // not reach it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(callback!=null){
                    callback.onCancelled();
                }
            }
        });
        return view;
    }

    public void dismiss(){
        super.dismiss();
    }

    @Override
    public void setUiBeforeShow() {
        // All error icons and messages, plus the auth-code, phone and agreement sections, start
        // hidden. Nothing in this class makes them visible again, so only the name and ID fields
        // are in use.
        nameErrorIcon.setVisibility(View.GONE);
        idErrorIcon.setVisibility(View.GONE);
        nameErrorWarningText.setVisibility(View.GONE);
        nameErrorText.setVisibility(View.GONE);
        idErrorWarningText.setVisibility(View.GONE);
        idErrorText.setVisibility(View.GONE);
        authCodeLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        agreementLayout.setVisibility(View.GONE);
        switchAccountButton.setVisibility(View.VISIBLE);
        titleCloseButton.setVisibility(View.GONE);
        // Dismisses first and then reports onConfirmed, so the caller sees the dialog already
        // closed.
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback!=null){
                    callback.onConfirmed();
                }
            }
        });
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Both fields are cleared on every setup, so reopening the dialog never shows earlier
        // input.
        nameInput.getText().clear();
        // On focus the icon switches to its selected drawable and the clear button appears, even
        // if the field is empty; losing focus reverses both.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    nameIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_user_select",mContext));
                    nameClearButton.setVisibility(View.VISIBLE);
                }else{
                    nameIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_user",mContext));
                    nameClearButton.setVisibility(View.GONE);
                }
            }
        });
        // Drops the watcher from an earlier setup before adding the new one.
        nameInput.removeTextChangedListener(nameWatcher);
        nameInput.addTextChangedListener(nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When verifyType is "2", the watcher leaves the button's enabled state alone.
                // Otherwise the button is enabled only while both fields hold at least one
                // character. The check uses untrimmed length, so a name of only spaces enables the
                // button and is then rejected by the click handler. verifyType must be non-null
                // because equals is called on it.
                if(!SdkConfig.verifyType.equals("2")){
                    if(nameInput.getText().length()==0||idInput.getText().length()==0){
                        verifyButton.setEnabled(false);
                    }else{
                        verifyButton.setEnabled(true);
                    }
                }

                // Shows the clear button on every change, including one that empties the field.
                nameClearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Starts hidden; focus or typing reveals it.
        nameClearButton.setVisibility(View.GONE);
        nameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameInput.getText().clear();
                nameInput.requestFocus();
            }
        });
        idInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        idInput.getText().clear();
        idInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id_select",mContext));
                    idClearButton.setVisibility(View.VISIBLE);
                }else{
                    idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id",mContext));
                    idClearButton.setVisibility(View.GONE);
                }
            }
        });
        idInput.removeTextChangedListener(idWatcher);
        idInput.addTextChangedListener(idWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the name watcher, so typing in either field re-evaluates both.
                if(!SdkConfig.verifyType.equals("2")){
                    if(nameInput.getText().length()==0||idInput.getText().length()==0){
                        verifyButton.setEnabled(false);
                    }else{
                        verifyButton.setEnabled(true);
                    }
                }
                idClearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        idClearButton.setVisibility(View.GONE);
        idClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idInput.getText().clear();
                idInput.requestFocus();
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed before checking, and the name is checked first. With both
                // fields blank, only the name prompt appears. A name typed as " abc " is sent as
                // "abc".
                String name = nameInput.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    showToast("请输入您的姓名！");
                    return;
                }
                String id = idInput.getText().toString().trim();
                if(TextUtils.isEmpty(id)){
                    showToast("请输入您的身份证号！");
                    return;
                }
                // Only the name and ID are collected here; the phone, phone-code and auth-code
                // arguments are passed as null.
                verifyIdentity(name,id,null,null,null);
            }
        });
        nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        idInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Sends the check under the current SdkConfig.userName. On success it dismisses, reports
     * onCancelled and shows a toast. On failure it only shows the server message and leaves the
     * dialog open for another try.
     */
    private void verifyIdentity(String name,String id,String phone,String phoneCode,String authCode){
        requestVerify(mContext, SdkConfig.userName, name, id, phone, phoneCode, authCode, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse httpResponse) {
                dismiss();
                if(callback!=null){
                    callback.onCancelled();
                }
                showToast("认证成功！");
            }

            @Override
            public void onFailure(int code, String msg) {
                showToast(msg);
            }
        });
    }

    private void showToast(String msg){
        ToastUtils.showShort(mContext,msg);
    }

    /**
     * The two outcomes the dialog reports; neither carries data.
     */
    public interface VerifyCallback{

        void onCancelled();

        void onConfirmed();
    }

    /**
     * 请求认证
     */
    private static void requestVerify(final Context context, String uname, String realName, String idNumber, String phone, String phoneCode, String authCode, HttpCallback callback){
        // The user-info JSON holds only uname, real_name and id_number; the phone and code
        // parameters do not enter the request. A JSON error is printed, and the request still goes
        // out with whatever fields were added before it.
        HashMap<String,String> map = new HashMap<>();
        JSONObject uInfo = new JSONObject();
        try {
            uInfo.put("uname",uname);
            uInfo.put("real_name",realName);
            uInfo.put("id_number",idNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is encrypted with the key from AccountPrefs and sent as a single u_info
        // field, next to the plain access token.
        map.put("u_info", CipherUtils.encrypt(uInfo.toString(), AccountPrefs.getEncryptKey(context)));
        map.put("access_token", SdkConfig.accessToken);

        // Signing is called only once both entries are in the map. The signed map is then posted
        // to the channel bind URL, and the callback receives the result.
        RequestParams.signParams(context,map);
        HttpClient.post(ApiUrls.channelBindUrl,map,callback);
    }
}
