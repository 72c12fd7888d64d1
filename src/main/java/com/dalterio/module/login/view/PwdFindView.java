/*
 * Runs the password-recovery flow one step per page, with one instance per step, all built on the
 * same layout. On "pwdMain" the typed account goes to user/pwd_account; the masked mobile and
 * email in the reply lead to "pwdSelect", or to "pwdCannot" when both are empty. Picking a target
 * sets findType and opens "pwdCheck", where the sent code goes to user/pwd_check for an f_token.
 * "pwdSet" then posts the encrypted new credentials with that token to user/pwd_set. Afterwards it
 * updates the saved accounts and returns to "login". Each step reads the static values that next()
 * stored on earlier steps, so the steps must run in this order.
 */
package com.dalterio.module.login.view;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.module.captcha.CaptchaLauncher;
import com.dalterio.module.login.AccountStore;
import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.module.login.view.base.BaseLoginView;
import com.dalterio.module.track.TrackReporter;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 找回密码的各步页面："pwdMain" 输入账号，"pwdSelect" 选手机或邮箱，"pwdCannot" 未绑定无法找回，
 * "pwdCheck" 验证码校验，"pwdSet" 设置新密码。各步之间的数据保存在静态字段中。
 */
public class PwdFindView extends BaseLoginView {

    /**
     * Set only by next() after pwdMain succeeds. Later steps send it as uname, and it picks the
     * saved accounts whose password is replaced.
     */
    private static String account;
    /**
     * Masked binding from the pwd_account reply. optString gives "" when the key is absent, so an
     * unbound target is empty, not null.
     */
    private static String mobile;
    private static String email;
    /** "mobile" 或 "email" */
    private static String findType;
    /**
     * The f_token from the pwd_check reply, sent back as f_token to user/pwd_set.
     */
    private static String resetToken;

    /**
     * Picks the visible widgets, the tracking node and the request that submit() makes. Any value
     * other than "pwdMain", "pwdSelect", "pwdCannot" and "pwdCheck" is handled as the set-password
     * step.
     */
    private final String step;
    private EditText inputEdit;
    private EditText input2Edit;

    public PwdFindView(Activity activity, LoginConfig controller, String step) {
        super(activity, controller);
        this.step = step;
    }

    @Override
    protected View createView() {
        return inflate("rsdk_user_pwd_layout");
    }

    @Override
    protected void initListeners() {
        TextView titleText = find("rsdk_user_pwd_title_tv");
        TextView tipsText = find("rsdk_user_pwd_tips_tv");
        inputEdit = find("rsdk_user_pwd_input_et");
        input2Edit = find("rsdk_user_pwd_input2_et");
        final Button codeButton = find("rsdk_user_pwd_code_btn");
        Button phoneButton = find("rsdk_user_pwd_phone_btn");
        Button mailButton = find("rsdk_user_pwd_mail_btn");
        Button submitButton = find("rsdk_user_pwd_submit_btn");
        // Read once, when the view is first built, so the tips show the target that was chosen
        // before this page's view was created.
        boolean isMobile = "mobile".equals(findType);

        // The title resource name is built from the step; for example, step "pwdCheck" reads
        // "rsdk_user_pwd_title_pwdCheck".
        titleText.setText(ResUtils.getString("rsdk_user_pwd_title_" + step, mActivity));
        // Every optional widget is hidden first, so each case below only turns on what its step
        // needs.
        inputEdit.setVisibility(View.GONE);
        input2Edit.setVisibility(View.GONE);
        codeButton.setVisibility(View.GONE);
        phoneButton.setVisibility(View.GONE);
        mailButton.setVisibility(View.GONE);
        switch (step) {
            case "pwdMain":
                inputEdit.setVisibility(View.VISIBLE);
                inputEdit.setHint(ResUtils.getString("rsdk_user_account_hint", mActivity));
                break;
            case "pwdSelect":
                // This step has no submit; the two choice buttons move on by themselves.
                submitButton.setVisibility(View.GONE);
                choice(phoneButton, mobile, "mobile", "forget_type_button_phone");
                choice(mailButton, email, "email", "forget_type_button_mail");
                break;
            case "pwdCannot":
                tipsText.setText(ResUtils.getString("rsdk_user_pwd_cannot_tips", mActivity));
                break;
            case "pwdCheck":
                tipsText.setText(ResUtils.getString("rsdk_user_pwd_code_to", mActivity) + (isMobile ? mobile : email));
                inputEdit.setVisibility(View.VISIBLE);
                inputEdit.setHint(ResUtils.getString("rsdk_user_code_hint", mActivity));
                codeButton.setVisibility(View.VISIBLE);
                codeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // findType is read at click time, so the tracking node matches the current
                        // choice.
                        TrackReporter.trackSdkNodeLog(mActivity, "mobile".equals(findType) ? "forget_phone_button_msn" : "forget_mail_button_msn");
                        // params() carries uname and type; sendCode adds action and then
                        // capt_token to the same map.
                        sendCode(CaptchaLauncher.SMS_FIND_PWD, params(), codeButton);
                    }
                });
                break;
            // Covers "pwdSet" and any unknown step: a new password plus a confirmation field.
            default:
                inputEdit.setVisibility(View.VISIBLE);
                input2Edit.setVisibility(View.VISIBLE);
                inputEdit.setHint(ResUtils.getString("rsdk_user_pwd_new_hint", mActivity));
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        find("rsdk_user_pwd_back_tv").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Sends one tracking node each time the page is shown. "pwdMain" and "pwdSelect" share the
     * same node.
     */
    @Override
    public void onShow() {
        String node;
        switch (step) {
            case "pwdMain":
            case "pwdSelect":
                node = "forget_type_index";
                break;
            case "pwdCannot":
                node = "forget_account_index";
                break;
            case "pwdCheck":
                node = "mobile".equals(findType) ? "forget_phone_index" : "forget_mail_index";
                break;
            default:
                node = "forget_change_index";
                break;
        }
        TrackReporter.trackSdkNodeLog(mActivity, node);
    }

    /**
     * Shows the button only when target is non-empty. A click records the node, stores type in the
     * shared findType and opens "pwdCheck".
     */
    private void choice(Button button, final String target, final String type, final String node) {
        if (TextUtils.isEmpty(target)) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        // Keeps the label from the layout and appends the masked target after a space.
        button.append(" " + target);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mActivity, node);
                findType = type;
                mPageController.switchPage("pwdCheck");
            }
        });
    }

    /**
     * Both values come from earlier steps: uname from pwdMain's next(), type from choice().
     */
    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uname", account);
        params.put("type", findType);
        return params;
    }

    /**
     * "pwdCannot" only confirms and goes back to login without a request. Any other step checks
     * its input, builds the path and params for that step, and sends one request whose reply goes
     * to next().
     */
    private void submit() {
        if ("pwdCannot".equals(step)) {
            TrackReporter.trackSdkNodeLog(mActivity, "forget_account_button_confirm");
            mPageController.switchPage("login");
            return;
        }
        // Blank means empty after trim. Only "pwdSet" also needs the second field.
        if (empty(inputEdit) || ("pwdSet".equals(step) && empty(input2Edit))) {
            toast(ResUtils.getString("rsdk_user_input_empty", mActivity));
            return;
        }
        final String value = text(inputEdit);
        // pwdMain has no stored account yet, so it starts from an empty map. Later steps start
        // with uname and type.
        HashMap<String, String> params = "pwdMain".equals(step) ? new HashMap<String, String>() : params();
        String path;
        if ("pwdMain".equals(step)) {
            // params: uname; data: mobile, email (打码后的绑定信息，未绑定为空)
            params.put("uname", value);
            path = "user/pwd_account";
        } else if ("pwdCheck".equals(step)) {
            TrackReporter.trackSdkNodeLog(mActivity, "mobile".equals(findType) ? "forget_phone_button_submit" : "forget_mail_button_submit");
            // params: uname, type, code; data: f_token
            params.put("code", value);
            path = "user/pwd_check";
        } else {
            // Both sides are trimmed, so "abc " and "abc" count as the same password.
            if (!value.equals(text(input2Edit))) {
                toast(ResUtils.getString("rsdk_user_pwd_not_same", mActivity));
                return;
            }
            TrackReporter.trackSdkNodeLog(mActivity, "forget_change_button_submit");
            // params: uname, f_token, data (AccountStore.encryptAccountCredentials)
            try {
                // If encryption fails, the step stops before the loading dialog or any request.
                params.put("data", AccountStore.encryptAccountCredentials(mActivity, account, value));
            } catch (Exception e) {
                toast("make request error.");
                return;
            }
            params.put("f_token", resetToken);
            path = "user/pwd_set";
        }
        // Both callbacks hide this dialog before they toast or move on.
        showLoading();
        IdQueryApi.request(mActivity, path, params, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                hideLoading();
                try {
                    // An empty reply becomes an empty object, so next() still runs. On pwdMain
                    // that gives empty mobile and email and leads to "pwdCannot".
                    JSONObject data = TextUtils.isEmpty(response.data) ? new JSONObject() : new JSONObject(response.data);
                    next(value, data);
                } catch (Exception e) {
                    toast("data parse error.");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                hideLoading();
                toast(msg);
            }
        });
    }

    /**
     * Stores what the finished step returned in the static fields, then switches to the next page.
     */
    private void next(String value, JSONObject data) {
        if ("pwdMain".equals(step)) {
            account = value;
            mobile = data.optString("mobile");
            email = data.optString("email");
            // "pwdCannot" is chosen only when both mobile and email are empty; one binding is
            // enough for "pwdSelect".
            mPageController.switchPage(TextUtils.isEmpty(mobile) && TextUtils.isEmpty(email) ? "pwdCannot" : "pwdSelect");
        } else if ("pwdCheck".equals(step)) {
            resetToken = data.optString("f_token");
            mPageController.switchPage("pwdSet");
        } else {
            TrackReporter.trackSdkNodeLog(mActivity, "forget_change_button_submit_done");
            toast(ResUtils.getString("rsdk_user_pwd_set_done", mActivity));
            // 本地保存的该账号改用新密码
            for (AccountInfo info : AccountRecords.getAccountList(mActivity)) {
                if (account.equals(info.getUserName())) {
                    info.setPassword(value);
                    AccountRecords.saveLocal(mActivity, info);
                    AccountStore.updateAccount(mActivity, info);
                }
            }
            mPageController.switchPage("login");
        }
    }
}
