/*
 * Runs the real-name verification screen. The form asks for a name and ID number, and also a phone
 * number and SMS code when SdkConfig.verifyType is "2"; the values go to the presenter, and
 * results come back through the view callbacks onVerifySuccess, showVerifyState and
 * showFieldError. initView reads the static SdkConfig flags: when idQueryPending is set, the
 * submit button asks IdQueryApi for the outcome of an earlier check, and most field watchers are
 * not installed. In phone mode the code button first has IdVerifyApi check the identity, then asks
 * SmsCodeApi for a code and starts a 60-second countdown. Outcomes update SdkConfig flags, the
 * host dialog and OnLineManager start or stop query messages.
 */
package com.dalterio.module.idverify;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.account.api.SmsCodeApi;
import com.dalterio.module.account.bean.VerifyResult;
import com.dalterio.module.account.contract.IdVerifyContract;
import com.dalterio.module.account.host.DialogHost;
import com.dalterio.module.account.host.PageHost;
import com.dalterio.module.account.presenter.IdVerifyInteractor;
import com.dalterio.module.account.view.base.BasePage;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.common.api.IdVerifyApi;
import com.dalterio.module.login.LoginManager;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.module.track.TrackReporter;

import org.json.JSONObject;

/**
 * 实名认证Page
 */

public class IdVerifyPage extends BasePage implements IdVerifyContract.IdVerifyView {

    private RelativeLayout backLayout;
    private TextView titleText;
    /**
     * Entry form and read-only result pane; every visibility update in initView and
     * showVerifyState sets one of them VISIBLE and the other GONE.
     */
    private RelativeLayout verifyEntryLayout;
    private LinearLayout resultLayout;
    private EditText nameEdit;
    private ImageView nameIcon;
    private TextView resultNameText;
    private ImageButton nameClearButton;
    /**
     * Icon, arrow and message make up one name error group; the listeners below hide the group on
     * focus change, on typing and when the icon is tapped.
     */
    private ImageView nameErrorIcon;
    private TextView nameErrorArrowText;
    private TextView nameErrorText;
    private EditText idEdit;
    private ImageView idIcon;
    private TextView resultIdText;
    private ImageButton idClearButton;
    private ImageView idErrorIcon;
    private TextView idErrorArrowText;
    private TextView idErrorText;
    private Button submitButton;
    private RelativeLayout phoneLayout;
    private ImageView phoneIcon;
    private EditText phoneEdit;
    private ImageButton phoneClearButton;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeIcon;
    private EditText authCodeEdit;
    private Button sendCodeButton;
    private TextView noticeText;
    /**
     * Set once by the constructor; initView starts it and onDestroy stops it.
     */
    private IdVerifyContract.IdVerifyPresenter presenter;
    /**
     * Bound to the main looper; HTTP and timer callbacks post through it so that view changes run
     * on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts down 60 seconds in steps of one second, started by requestVerifyCode after a code is
     * sent; while it runs, the code button is disabled and shows the seconds left.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(final long millisUntilFinished) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Integer division floors the time left, so 42 700 ms left shows "42 S".
                    sendCodeButton.setText(String.valueOf(millisUntilFinished / 1000) + " S");
                }
            });
        }

        @Override
        public void onFinish() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On finish the button is enabled again and gets its grey color and original
                    // label back, so a new code can be requested.
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setTextColor(Color.parseColor("#666666"));
                    sendCodeButton.setText(ResUtils.getStringId("rsdk_fw_get_verify_code",context));
                }
            });
        }
    };

    /**
     * Creates the presenter with this page as its view before anything else, because initView
     * calls presenter.start and onDestroy calls presenter.stop.
     */
    public IdVerifyPage(PageHost pageHost) {
        super(pageHost);
        setPresenter(new IdVerifyInteractor(context,this));
    }

    @Override
    public void setPresenter(IdVerifyContract.IdVerifyPresenter idVerifyPresenter) {
        this.presenter = idVerifyPresenter;
    }

    /**
     * Inflates the layout by resource name through ResUtils, stores each child view in a field for
     * initView and the callbacks, colors part of the notice text, and returns the inflated root.
     */
    @Override
    protected View createView() {
        final View v = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("rsdk_fw_id_verify_layout",context),null);
        backLayout = v.findViewById(ResUtils.getId("rsdk_fw_header_back_rl",context));
        titleText = v.findViewById(ResUtils.getId("rsdk_fw_header_title_tv",context));
        verifyEntryLayout = v.findViewById(ResUtils.getId("rsdk_fw_iv_v_rl",context));
        resultLayout = v.findViewById(ResUtils.getId("rsdk_fw_iv_s_ll",context));
        nameEdit = v.findViewById(ResUtils.getId("rsdk_fw_iv_name_et",context));
        nameIcon = v.findViewById(ResUtils.getId("rsdk_fw_iv_name_img",context));
        resultNameText = v.findViewById(ResUtils.getId("rsdk_fw_iv_s_name_tv",context));
        nameClearButton = v.findViewById(ResUtils.getId("rsdk_fw_iv_name_clear_ibtn",context));
        nameErrorIcon = v.findViewById(ResUtils.getId("rsdk_fw_iv_name_error_img",context));
        nameErrorArrowText = v.findViewById(ResUtils.getId("rsdk_fw_iv_name_error_wye_tv",context));
        nameErrorText = v.findViewById(ResUtils.getId("rsdk_fw_iv_name_error_tv",context));
        idEdit = v.findViewById(ResUtils.getId("rsdk_fw_iv_id_et",context));
        idIcon = v.findViewById(ResUtils.getId("rsdk_fw_iv_id_img",context));
        resultIdText = v.findViewById(ResUtils.getId("rsdk_fw_iv_s_id_tv",context));
        idClearButton = v.findViewById(ResUtils.getId("rsdk_fw_iv_id_clear_ibtn",context));
        idErrorIcon = v.findViewById(ResUtils.getId("rsdk_fw_iv_id_error_img",context));
        idErrorArrowText = v.findViewById(ResUtils.getId("rsdk_fw_iv_id_error_wye_tv",context));
        idErrorText = v.findViewById(ResUtils.getId("rsdk_fw_iv_id_error_tv",context));
        submitButton = v.findViewById(ResUtils.getId("rsdk_fw_iv_now_btn",context));
        phoneLayout = v.findViewById(ResUtils.getId("rsdk_fw_iv_phone_rl",context));
        phoneIcon = v.findViewById(ResUtils.getId("rsdk_fw_iv_phone_img",context));
        phoneEdit = v.findViewById(ResUtils.getId("rsdk_fw_iv_phone_et",context));
        phoneClearButton = v.findViewById(ResUtils.getId("rsdk_fw_iv_phone_clear_ibtn",context));
        authCodeLayout = v.findViewById(ResUtils.getId("rsdk_fw_iv_authcode_rl",context));
        authCodeIcon = v.findViewById(ResUtils.getId("rsdk_fw_iv_authcode_img",context));
        authCodeEdit = v.findViewById(ResUtils.getId("rsdk_fw_iv_authcode_et",context));
        sendCodeButton = v.findViewById(ResUtils.getId("rsdk_fw_authcode_btn",context));
        noticeText = v.findViewById(ResUtils.getId("rsdk_fw_iv_notice_tv",context));


        // Copies the notice text, with any spans the layout already gave it, into a builder so
        // that a color span can be added on top.
        CharSequence noticeMsg = noticeText.getText();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(noticeMsg);
        try {
            // Colors the first occurrence of the notification title string inside the notice red.
            // For example, a title of length 4 found at index 8 is colored from character 8 to 12.
            // If the title is not present, indexOf returns -1 and setSpan throws; the catch then
            // leaves the notice shown but uncolored.
            String noticeTitle = context.getResources().getString(ResUtils.getStringId("rsdk_common_id_verify_notice_notification", context));
            stringBuilder.setSpan(new ForegroundColorSpan(Color.RED),stringBuilder.toString().indexOf(noticeTitle),stringBuilder.toString().indexOf(noticeTitle)+noticeTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e){
            e.printStackTrace();
        }

        // LinkMovementMethod makes any clickable spans in the notice respond to taps.
        noticeText.setMovementMethod(LinkMovementMethod.getInstance());
        noticeText.setText(stringBuilder);
        return v;
    }

    /**
     * Wiring depends on two SdkConfig values: idQueryPending picks between polling and submitting,
     * and verifyType "2" adds the phone and code rows. presenter.start runs before any listener is
     * attached, and loadVerifyInfo runs last.
     */
    @Override
    protected void initView() {
        presenter.start();
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back header leaves this page through host.goBack(true).
                host.goBack(true);
            }
        });
        titleText.setText(ResUtils.getStringId("rsdk_fw_id_verify",context));

        // Pending-query mode: a check was already sent and awaits its result. The clear buttons
        // are hidden, submit stays enabled with a query label, and a tap asks for the outcome
        // instead of submitting again.
        if(SdkConfig.idQueryPending){
            idClearButton.setVisibility(View.GONE);
            nameClearButton.setVisibility(View.GONE);
            phoneClearButton.setVisibility(View.GONE);

            idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id_select",context));
            submitButton.setEnabled(true);
            submitButton.setText(context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_query_result",context)));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEdit.getText().toString().trim();
                    String idCard = idEdit.getText().toString().trim();
                    // After trimming, both fields must be non-empty. The first empty one shows a
                    // toast and ends the tap, so a name made only of spaces counts as empty.
                    if(TextUtils.isEmpty(name)){
                        showToast("请输入您的姓名！");
                        return;
                    }

                    if(TextUtils.isEmpty(idCard)){
                        showToast("请输入您的身份证号！");
                        return;
                    }

                    // Only the name and ID fields are checked before the query is sent. The query
                    // itself sends just SdkConfig.appKey, not the typed values.
                    IdQueryApi.queryIdConfirm(context, SdkConfig.appKey, new HttpCallback() {

                        @Override
                        public void onSuccess(final HttpResponse resp) {
                            // The response is parsed on the main thread because every branch
                            // touches views, dialogs or toasts.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject object = new JSONObject(resp.data);
                                        // id_confirm picks the outcome. 1 marks the account
                                        // verified, 2 keeps the check pending, and 3 ends it with
                                        // stored ID info. Any other value, or a parse error caught
                                        // below, changes nothing.
                                        int idConfirm = JsonUtils.getInt(object,"id_confirm");
                                        if(idConfirm == 1){
                                            // Verified: close the dialog, set realNameVerified,
                                            // clear idQueryPending, show success, and tell a
                                            // connected online channel to stop its ID-card query.
                                            host.dialog.dismiss();
                                            SdkConfig.realNameVerified = true;
                                            SdkConfig.idQueryPending = false;
                                            LoginManager.getInstance().showRealNameSuccess();
                                            if(OnLineManager.getInstance().isConnected()){
                                                OnLineManager.getInstance().sendMessage(context,OnLineManager.getInstance().buildStopIdCardQuery(context));
                                            }
                                        } else if(idConfirm == 2){
                                            // Still pending: keep the flag, show a toast, and ask
                                            // a connected online channel to start its ID-card
                                            // query.
                                            SdkConfig.idQueryPending = true;
                                            showToast(context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_one",context)));
                                            if(OnLineManager.getInstance().isConnected()){
                                                OnLineManager.getInstance().sendMessage(context,OnLineManager.getInstance().buildStartIdCardQuery(context));
                                            }
                                        } else if(idConfirm == 3){
                                            // Result 3 clears the pending flag, closes the dialog,
                                            // stops the online query, and then shows the real name
                                            // and ID number from zxb_id_info in a ConfirmDialog2
                                            // whose confirm does nothing.
                                            SdkConfig.idQueryPending = false;
                                            host.dialog.dismiss();
                                            if(OnLineManager.getInstance().isConnected()){
                                                OnLineManager.getInstance().sendMessage(context,OnLineManager.getInstance().buildStopIdCardQuery(context));
                                            }
                                            showToast(context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_three",context)));

                                            JSONObject idInfoJson = JsonUtils.getJSONObject(object,"zxb_id_info");
                                            String realName = JsonUtils.getString(idInfoJson,"real_name");
                                            String idNumber = JsonUtils.getString(idInfoJson,"id_number");
                                            new ConfirmDialog2(context, true, new ConfirmDialog2.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {

                                                }
                                            }).showAnim(new BounceBottomEnter())
                                                    .dismissAnim(new ZoomOutExit())
                                                    .showIdInfo(true)
                                                    .setRealName(realName)
                                                    .setIdNumber(idNumber)
                                                    .dimEnabled(true).show();
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String errMsg) {
                            // A failure only shows the error message; idQueryPending is left as it
                            // was.
                            showToast(errMsg);
                        }
                    });
                }
            });
        } else {
            // Normal mode: a tap checks the fields and hands the values to the presenter, which
            // sends the request.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEdit.getText().toString().trim();
                    String idCard = idEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(name)){
                        showToast("请输入您的姓名！");
                        return;
                    }

                    if(TextUtils.isEmpty(idCard)){
                        showToast("请输入您的身份证号！");
                        return;
                    }

                    // Type "2" also needs a non-empty phone number and SMS code and passes them
                    // on; any other type passes null for both.
                    if(SdkConfig.verifyType.equals("2")){
                        String phone = phoneEdit.getText().toString().trim();
                        if(TextUtils.isEmpty(phone)){
                            showToast("请输入您的手机！");
                            return;
                        }

                        String authCode = authCodeEdit.getText().toString().trim();
                        if(TextUtils.isEmpty(authCode)){
                            showToast("请输入您的手机验证码！");
                            return;
                        }

                        presenter.submitVerify(name,idCard,SdkConfig.verifyType,phone,authCode);
                    } else {
                        presenter.submitVerify(name,idCard,SdkConfig.verifyType,null,null);
                    }

                    // Logged only when every check has passed, right after the request is handed
                    // to the presenter.
                    TrackReporter.trackSdkNodeLog(context,"account_real_button");
                }
            });
        }

        // Defaults for both modes: the entry form shows, the result pane is hidden, and the clear
        // buttons stay hidden until focus or typing.
        verifyEntryLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        nameClearButton.setVisibility(View.GONE);
        idClearButton.setVisibility(View.GONE);
        // Clearing through the Editable fires the name watcher, so in normal mode submit is
        // disabled again.
        nameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.getText().clear();
            }
        });

        idClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idEdit.getText().clear();
            }
        });

        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        idEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // Focus listeners exist only in normal mode; in pending mode the icons and hidden clear
        // buttons stay fixed.
        if(!SdkConfig.idQueryPending){
            nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Any focus change hides the name error. Gaining focus shows the selected icon
                    // and the clear button, and losing focus reverts both.
                    nameErrorIcon.setVisibility(View.GONE);
                    nameErrorArrowText.setVisibility(View.GONE);
                    nameErrorText.setVisibility(View.GONE);
                    if (hasFocus) {
                        nameIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_user_select",context));
                        nameClearButton.setVisibility(View.VISIBLE);
                    } else {
                        nameIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_user",context));
                        nameClearButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        if(!SdkConfig.idQueryPending){
            idEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    idErrorIcon.setVisibility(View.GONE);
                    idErrorArrowText.setVisibility(View.GONE);
                    idErrorText.setVisibility(View.GONE);
                    if (hasFocus) {
                        idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id_select",context));
                        idClearButton.setVisibility(View.VISIBLE);
                    } else {
                        idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id",context));
                        idClearButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        // The name error group starts hidden; showFieldError is the only place that shows it.
        nameErrorIcon.setVisibility(View.GONE);
        nameErrorArrowText.setVisibility(View.GONE);
        nameErrorText.setVisibility(View.GONE);

        if(!SdkConfig.idQueryPending){
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The enable rule reads every field, not only the changed one, so it always
                    // reflects the whole form. Outside type "2", name and ID must both be
                    // non-empty: a name "A" with an empty ID keeps submit disabled until the first
                    // ID character is typed. In type "2", phone and code are also required.
                    if(!SdkConfig.verifyType.equals("2")){
                        if((nameEdit.getText().length() != 0) && (idEdit.getText().length() != 0)){
                            submitButton.setEnabled(true);
                        } else {
                            submitButton.setEnabled(false);
                        }
                    } else {
                        if((nameEdit.getText().length() != 0) && (idEdit.getText().length() != 0)
                            && (phoneEdit.getText().length() != 0) && (authCodeEdit.getText().length() != 0)){
                            submitButton.setEnabled(true);
                        } else {
                            submitButton.setEnabled(false);
                        }
                    }

                    // The clear button appears after any edit, even one that empties the field,
                    // and a pending name error disappears as soon as the user types.
                    nameClearButton.setVisibility(View.VISIBLE);
                    nameErrorIcon.setVisibility(View.GONE);
                    nameErrorArrowText.setVisibility(View.GONE);
                    nameErrorText.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Tapping the error icon resets the field: the text is cleared, focus returns, the clear
        // button comes back and the error group is hidden.
        nameErrorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.getText().clear();
                nameEdit.requestFocus();
                nameClearButton.setVisibility(View.VISIBLE);
                nameErrorIcon.setVisibility(View.GONE);
                nameErrorArrowText.setVisibility(View.GONE);
                nameErrorText.setVisibility(View.GONE);
            }
        });

        idErrorIcon.setVisibility(View.GONE);
        idErrorArrowText.setVisibility(View.GONE);
        idErrorText.setVisibility(View.GONE);

        // Mirrors the name watcher, so a change in either field applies the same enable rule and
        // hides that field's own error.
        if(!SdkConfig.idQueryPending){
            idEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(!SdkConfig.verifyType.equals("2")){
                        if((nameEdit.getText().length() != 0) && (idEdit.getText().length() != 0)){
                            submitButton.setEnabled(true);
                        } else {
                            submitButton.setEnabled(false);
                        }
                    } else {
                        if((nameEdit.getText().length() != 0) && (idEdit.getText().length() != 0)
                                && (phoneEdit.getText().length() != 0) && (authCodeEdit.getText().length() != 0)){
                            submitButton.setEnabled(true);
                        } else {
                            submitButton.setEnabled(false);
                        }
                    }

                    idClearButton.setVisibility(View.VISIBLE);
                    idErrorIcon.setVisibility(View.GONE);
                    idErrorArrowText.setVisibility(View.GONE);
                    idErrorText.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Same reset as the name error icon, applied to the ID field.
        idErrorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idEdit.getText().clear();
                idEdit.requestFocus();
                idClearButton.setVisibility(View.VISIBLE);
                idErrorIcon.setVisibility(View.GONE);
                idErrorArrowText.setVisibility(View.GONE);
                idErrorText.setVisibility(View.GONE);
            }
        });

        // The phone and code rows are hidden unless verifyType is "2".
        phoneLayout.setVisibility(View.GONE);
        authCodeLayout.setVisibility(View.GONE);

        if(SdkConfig.verifyType.equals("2")) {
            phoneLayout.setVisibility(View.VISIBLE);
            authCodeLayout.setVisibility(View.VISIBLE);
            // setRawInputType asks for a numeric keyboard without changing how the field filters
            // or displays its text.
            phoneEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            if (!SdkConfig.idQueryPending) {
                phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            phoneIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_phone_select",context));
                            phoneClearButton.setVisibility(View.VISIBLE);
                        } else {
                            phoneIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_phone",context));
                            phoneClearButton.setVisibility(View.GONE);
                        }
                    }
                });

                // Always applies the four-field rule, because this block only runs in type "2".
                phoneEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if ((nameEdit.getText().length() != 0) && (idEdit.getText().length() != 0)
                                && (phoneEdit.getText().length() != 0) && (authCodeEdit.getText().length() != 0)) {
                            submitButton.setEnabled(true);
                        } else {
                            submitButton.setEnabled(false);
                        }

                        phoneClearButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            // Hidden at first. A tap clears the text and refocuses the phone field, which in
            // normal mode brings back the selected icon through the focus listener.
            phoneClearButton.setVisibility(View.GONE);
            phoneClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneEdit.getText().clear();
                    phoneEdit.requestFocus();
                }
            });
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen extracted
            // editor, so the form stays in view.
            phoneEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


            authCodeEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // The code field starts empty. Unlike the phone listeners, its focus and text
            // listeners are installed in both modes.
            authCodeEdit.getText().clear();
            authCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        authCodeIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_select",context));
                    } else {
                        authCodeIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify",context));
                    }
                }
            });

            authCodeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same four-field enable rule as the phone watcher.
                    if ((nameEdit.getText().length() != 0) && (idEdit.getText().length() != 0)
                            && (phoneEdit.getText().length() != 0) && (authCodeEdit.getText().length() != 0)) {
                        submitButton.setEnabled(true);
                    } else {
                        submitButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            authCodeEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // Sending a code needs name, ID and phone but not the code itself; submitPhoneInfo
            // checks the values on the server before any SMS is sent.
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(name)){
                        showToast("请输入您的姓名！");
                        return;
                    }
                    String idCard = idEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(idCard)){
                        showToast("请输入您的身份证号！");
                        return;
                    }

                    String phone = phoneEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(phone)){
                        showToast("请输入您的手机号！");
                        return;
                    }

                    submitPhoneInfo(name,idCard,phone);
                }
            });
        }
        // loadVerifyInfo runs after every listener and default visibility is set, so later state
        // is not overwritten by the defaults above; onViewInitialized follows it.
        presenter.loadVerifyInfo();
        onViewInitialized();
    }

    /**
     * Sends a code to phone through SmsCodeApi with purpose "verify" and SdkConfig.smsKey. Only a
     * success locks the button and starts the countdown, so after a failed send the button can be
     * tapped again.
     */
    private void requestVerifyCode(final String phone){
        SmsCodeApi.sendSmsCode(context, new HttpCallback() {
            @Override
            public void onSuccess(final HttpResponse resp) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the server's own message unchanged.
                        showToast(resp.message);
                        sendCodeButton.setTextColor(Color.parseColor("#31A6D2"));
                        // Disabled before the timer starts, and only onFinish enables it again, so
                        // this button sends at most one code per 60 seconds.
                        sendCodeButton.setEnabled(false);
                        countDownTimer.start();
                    }
                });
            }

            @Override
            public void onFailure(int code, final String errMsg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(errMsg);
                    }
                });
            }
        },phone,"verify",SdkConfig.smsKey);
    }

    /**
     * Checks name, ID and phone on the server with SdkConfig.phoneVerifyKey before any SMS. Only a
     * success calls requestVerifyCode; a failure shows the error on the main thread and sends
     * nothing.
     */
    private void submitPhoneInfo(final String realName, final String idCard, final String phoneNum){
        IdVerifyApi.checkIdInfo(context, SdkConfig.phoneVerifyKey, realName, idCard, phoneNum, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse resp) {
                // No post is needed here, because requestVerifyCode posts its own view changes.
                requestVerifyCode(phoneNum);
            }

            @Override
            public void onFailure(int code, final String errMsg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(errMsg);
                    }
                });
            }
        });
    }

    /**
     * Logs the event, shows msg, closes the host dialog, sets realNameVerified and shows the
     * success screen; idQueryPending is not changed here.
     */
    @Override
    public void onVerifySuccess(String msg) {
        TrackReporter.trackSdkNodeLog(context,"account_real_done");
        showToast(msg);
        host.dialog.dismiss();
        SdkConfig.realNameVerified = true;
        LoginManager.getInstance().showRealNameSuccess();
    }

    /**
     * Runs three checks on status. The first two can both apply; the last picks which pane shows.
     * A null result goes straight to the entry form, and onViewUpdated always runs at the end.
     */
    @Override
    public void showVerifyState(VerifyResult result) {
        // Status "2" while pending fills in and locks both fields with the stored identity, so
        // only the query button remains usable.
        if(result != null && TextUtils.equals(result.status,"2") && SdkConfig.idQueryPending){
            idEdit.setText(result.idInfo.idNumber);
            nameEdit.setText(result.idInfo.realName);
            nameEdit.setEnabled(false);
            idEdit.setEnabled(false);
        }

        // Status "3" closes the dialog, clears pending, stops a connected online query, shows a
        // toast and opens a ConfirmDialog2 without ID info. Because "3" is neither "1" nor null,
        // the last check then shows the entry pane.
        if(result != null && TextUtils.equals(result.status,"3")){
            host.dialog.dismiss();
            SdkConfig.idQueryPending = false;
            if(OnLineManager.getInstance().isConnected()){
                OnLineManager.getInstance().sendMessage(context,OnLineManager.getInstance().buildStopIdCardQuery(context));
            }

            ToastUtils.showShort(context,context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_three",context)));
            new ConfirmDialog2(context, true, new ConfirmDialog2.ConfirmListener() {
                @Override
                public void onConfirm() {
                }
            }).showAnim(new BounceBottomEnter())
                    .dismissAnim(new ZoomOutExit())
                    .dimEnabled(true).show();
        }

        // Status "1" with both values present stops the online query, sets both flags and swaps
        // the entry form for the result pane. Each line is a label resource string followed
        // directly by the value.
        if (result != null && TextUtils.equals(result.status,"1") && !TextUtils.isEmpty(result.realName) && !TextUtils.isEmpty(result.idCard)){
            if(OnLineManager.getInstance().isConnected()){
                OnLineManager.getInstance().sendMessage(context,OnLineManager.getInstance().buildStopIdCardQuery(context));
            }
            SdkConfig.idQueryPending = false;
            SdkConfig.realNameVerified = true;
            verifyEntryLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            resultNameText.setText(context.getString(ResUtils.getStringId("rsdk_fw_name",context))+result.realName);
            resultIdText.setText(context.getString(ResUtils.getStringId("rsdk_fw_id_card",context))+result.idCard);
        } else if(result !=null && result.status == null && !TextUtils.isEmpty(result.realName) && !TextUtils.isEmpty(result.idCard)){
            SdkConfig.idQueryPending = false;
            SdkConfig.realNameVerified = true;
            verifyEntryLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            resultNameText.setText(context.getString(ResUtils.getStringId("rsdk_fw_name",context))+result.realName);
            resultIdText.setText(context.getString(ResUtils.getStringId("rsdk_fw_id_card",context))+result.idCard);
        } else {
            verifyEntryLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }

        onViewUpdated();
    }

    /**
     * Code 4022 marks the name as wrong and 4015 marks the ID as wrong; any other code shows
     * errMsg as a toast. The inline errors are laid out by a pre-draw listener.
     */
    @Override
    public void showFieldError(int code, String errMsg) {
        if(code == 4022){
            nameErrorText.setText("请输入正确的姓名");
            // The arrow must match the error text's width, which is known only after layout. On
            // the first pass the hidden text reads width 0, so the arrow gets 0, the group becomes
            // visible and the listener stays. After layout the width is, say, 180 px; the arrow
            // gets 180 and the listener removes itself. Returning true lets each frame draw.
            nameErrorText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams lp = nameErrorArrowText.getLayoutParams();
                    lp.width = nameErrorText.getWidth();
                    nameErrorArrowText.setLayoutParams(lp);
                    nameClearButton.setVisibility(View.GONE);
                    nameErrorIcon.setVisibility(View.VISIBLE);
                    nameErrorArrowText.setVisibility(View.VISIBLE);
                    nameErrorText.setVisibility(View.VISIBLE);
                    if(nameErrorText.getWidth() != 0){
                        nameErrorText.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else if(code == 4015){
            idErrorText.setText("请输入正确的身份证号码");
            idErrorText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams lp = idErrorArrowText.getLayoutParams();
                    // Takes the measured width for the arrow; removal still waits for a non-zero
                    // laid-out width.
                    lp.width = idErrorText.getMeasuredWidth();
                    idErrorArrowText.setLayoutParams(lp);
                    idClearButton.setVisibility(View.GONE);
                    idErrorIcon.setVisibility(View.VISIBLE);
                    idErrorArrowText.setVisibility(View.VISIBLE);
                    idErrorText.setVisibility(View.VISIBLE);
                    if(idErrorText.getWidth() != 0){
                        idErrorText.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else {
            showToast(errMsg);
        }
    }

    /**
     * Stops the presenter and cancels the timer, so no further tick or finish touches the code
     * button.
     */
    @Override
    public void onDestroy() {
        presenter.stop();
        countDownTimer.cancel();
    }

    /**
     * Passes msg to the host's onMessage; host must be a DialogHost, or the cast throws
     * ClassCastException.
     */
    private void notifyContainer(String msg) {
        ((DialogHost)host).onMessage(msg);
    }
}
