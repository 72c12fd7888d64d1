/*
 * Shows a real-name identity form inside the host dialog and works in one of two modes chosen by
 * the static flag SdkConfig.initiativeQuery. In query mode the submit button asks IdQueryApi for
 * the current result and acts on its id_confirm value. Otherwise the button hands name, identity
 * and, for verifyType "2", phone and SMS code to the presenter, which reports back through
 * onVerifySuccess, showVerifyState and showFieldError. For verifyType "2" the get-code button
 * first checks the identity and phone, then sends an SMS and runs a 60-second countdown.
 * createView must bind the view fields before initView uses them, and several outcomes read and
 * write the shared SdkConfig flags.
 */
package com.dalterio.module.identity.verify;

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
import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.view.dialog.BounceEnter.BounceBottomEnter;
import com.dalterio.framework.view.dialog.ZoomExit.ZoomOutExit;
import com.dalterio.module.common.api.IdVerifyApi;
import com.dalterio.module.account.api.SmsCodeApi;
import com.dalterio.module.account.contract.IdVerifyContract;
import com.dalterio.module.account.host.PageHost;
import com.dalterio.module.identity.host.WebActionHost;
import com.dalterio.module.identity.host.WebActionHostExt;
import com.dalterio.module.identity.host.WebActionHostPro;
import com.dalterio.module.account.bean.VerifyResult;
import com.dalterio.module.identity.model.WebPayload;
import com.dalterio.module.account.presenter.IdVerifyInteractor;
import com.dalterio.module.account.view.base.BasePage;
import com.dalterio.module.common.ConfirmDialog2;
import com.dalterio.module.online.OnLineManager;
import com.dalterio.module.login.LoginManager;
import com.dalterio.module.login.data.IdQueryApi;
import com.dalterio.framework.config.SdkConfig;

import org.json.JSONObject;

/**
 * View side of IdVerifyContract: the presenter drives it through the overridden callbacks, and
 * every outcome that finishes verification dismisses host.dialog.
 */
public class IdVerifyPage extends BasePage implements IdVerifyContract.IdVerifyView {


    public IdVerifyPage(PageHost pageHost) {
        super(pageHost);
        // The presenter is created in the constructor, so it exists before initView calls start
        // and loadVerifyInfo.
        setPresenter(new IdVerifyInteractor(context, this));
    }

    /**
     * Stores the presenter that initView, loadVerifyInfo and onDestroy call into; a null presenter
     * would make initView throw on its first line.
     */
    @Override
    public void setPresenter(IdVerifyContract.IdVerifyPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected View createView() {
        // Layout and view ids are looked up by resource name through ResUtils, so every name
        // string must match a resource packaged with the app, or findViewById returns null and
        // later calls on that field throw.
        View rootView = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("rsdk_fw_id_verify_layout", context), null);
        backLayout = rootView.findViewById(ResUtils.getId("rsdk_fw_header_back_rl", context));
        titleText = rootView.findViewById(ResUtils.getId("rsdk_fw_header_title_tv", context));
        formLayout = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_v_rl", context));
        resultLayout = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_s_ll", context));
        nameEdit = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_name_et", context));
        nameIcon = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_name_img", context));
        nameResultText = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_s_name_tv", context));
        nameClearButton = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_name_clear_ibtn", context));
        nameErrorIcon = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_name_error_img", context));
        nameErrorMark = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_name_error_wye_tv", context));
        nameErrorText = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_name_error_tv", context));
        idEdit = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_id_et", context));
        idIcon = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_id_img", context));
        idResultText = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_s_id_tv", context));
        idClearButton = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_id_clear_ibtn", context));
        idErrorIcon = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_id_error_img", context));
        idErrorMark = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_id_error_wye_tv", context));
        idErrorText = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_id_error_tv", context));
        submitButton = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_now_btn", context));
        phoneLayout = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_phone_rl", context));
        phoneIcon = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_phone_img", context));
        phoneEdit = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_phone_et", context));
        phoneClearButton = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_phone_clear_ibtn", context));
        authCodeLayout = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_authcode_rl", context));
        authCodeIcon = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_authcode_img", context));
        authCodeInput = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_authcode_et", context));
        getCodeButton = rootView.findViewById(ResUtils.getId("rsdk_fw_authcode_btn", context));

        noticeText = rootView.findViewById(ResUtils.getId("rsdk_fw_iv_notice_tv", context));
        // Copies the notice text into a builder so a colour span can be added to one part without
        // changing the words.
        CharSequence charSequence = noticeText.getText();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(charSequence);
        try {
            String str = context.getResources().getString(ResUtils.getStringId("rsdk_common_id_verify_notice_notification", context));
            // Only the first occurrence of the notification string turns red. If the string is
            // absent, indexOf returns -1, setSpan throws, the catch below prints it, and the
            // notice is shown uncoloured.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), spannableStringBuilder.toString().indexOf(str), spannableStringBuilder.toString().indexOf(str) + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Makes any clickable spans already in the notice text respond to taps.
        noticeText.setMovementMethod(LinkMovementMethod.getInstance());
        noticeText.setText(spannableStringBuilder);
        return rootView;
    }

    /**
     * All view fields below are bound in createView and stay null until it has run.
     */
    private RelativeLayout backLayout;
    private TextView titleText;
    private RelativeLayout formLayout;
    private LinearLayout resultLayout;

    private EditText nameEdit;
    private ImageView nameIcon;
    private TextView nameResultText;
    private ImageButton nameClearButton;
    private ImageView nameErrorIcon;
    private TextView nameErrorMark;
    private TextView nameErrorText;

    private EditText idEdit;
    private ImageView idIcon;
    private TextView idResultText;
    private ImageButton idClearButton;
    private ImageView idErrorIcon;
    private TextView idErrorMark;
    private TextView idErrorText;
    private TextView noticeText;

    private Button submitButton;

    private RelativeLayout phoneLayout;
    private ImageView phoneIcon;
    private EditText phoneEdit;
    private ImageButton phoneClearButton;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeIcon;
    private EditText authCodeInput;
    private Button getCodeButton;

    /**
     * Set once in the constructor through setPresenter and used until onDestroy stops it.
     */
    private IdVerifyContract.IdVerifyPresenter presenter;

    /**
     * This is static and is read only in initView. It must be set before the page's views are
     * set up to affect the back button.
     */
    public static boolean showBackButton = false;

    /**
     * Bound to the main looper, so every network callback and timer tick that posts through it
     * updates views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts down 60 seconds in one-second steps. sendVerifyCode starts it after an SMS is sent,
     * and onDestroy cancels it.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(final long millisUntilFinished) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Integer division drops the milliseconds: for example 45300 ms left gives 45
                    // and the label "45 S".
                    getCodeButton.setText(String.valueOf(millisUntilFinished / 1000) + " S");
                }
            });
        }

        @Override
        public void onFinish() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getCodeButton.setEnabled(true);
                    getCodeButton.setTextColor(Color.parseColor("#666666"));
                    getCodeButton.setText(ResUtils.getStringId("rsdk_fw_get_verify_code", context));
                }
            });
        }
    };

    @Override
    protected void initView() {
        // The presenter is started before any listener is attached; loadVerifyInfo is called only
        // at the end of this method.
        presenter.start();

        if (showBackButton) {
            backLayout.setVisibility(View.VISIBLE);
        } else {
            backLayout.setVisibility(View.GONE);
        }
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goBack(true);
            }
        });
        // Title is set from a string resource id resolved by name.
        titleText.setText(ResUtils.getStringId("rsdk_fw_id_verify", context));

        // In query mode the fields get no focus or text listeners. The clear buttons stay hidden
        // and the submit button is always enabled, with its label changed to the query wording.
        if (SdkConfig.initiativeQuery) {
            phoneClearButton.setVisibility(View.GONE);
            nameClearButton.setVisibility(View.GONE);
            idClearButton.setVisibility(View.GONE);
            idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id_select", context));
            submitButton.setEnabled(true);
            submitButton.setText(context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_query_result", context)));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String name = nameEdit.getText().toString().trim();
                    final String identity = idEdit.getText().toString().trim();
                    // Name is checked before identity, so a click with both empty shows only the
                    // name toast.
                    if (TextUtils.isEmpty(name)) {
                        showToast("请输入您的姓名！");
                        return;
                    }
                    if (TextUtils.isEmpty(identity)) {
                        showToast("请输入您的身份证号！");
                        return;
                    }
                    // Only the context and the app key go into the query; name and identity are
                    // checked for emptiness but not sent.
                    IdQueryApi.queryIdConfirm(context, SdkConfig.appKey, new HttpCallback() {
                        @Override
                        public void onSuccess(final HttpResponse httpResponse) {
                            // The parsing and view work are posted to the main-thread handler
                            // because the callback thread is not known here.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(httpResponse.content);
                                        // Only the values 1, 2 and 3 are handled; any other value,
                                        // or a missing key, leads to no action.
                                        int idConfirm = JsonUtils.getInt(jsonObject, "id_confirm");
                                        // Value 1 ends verification: the dialog closes, the
                                        // verified flag is set, query mode is left, and a
                                        // stop-query message goes out if the online channel is
                                        // connected.
                                        if (idConfirm == 1) {
                                            host.dialog.dismiss();
                                            SdkConfig.realNameVerified = true;
                                            SdkConfig.initiativeQuery = false;
                                            LoginManager.getInstance().showRealNameSuccess();
                                            if (OnLineManager.getInstance().isConnected()) {
                                                OnLineManager.getInstance().sendMessage(context, OnLineManager.getInstance().buildStopIdCardQuery(context));
                                            }
                                        } else if (idConfirm == 2) {
                                            // Value 2 keeps query mode on, shows the first result
                                            // toast, and asks the online channel to start the
                                            // query.
                                            SdkConfig.initiativeQuery = true;
                                            showToast(context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_one", context)));
                                            if (OnLineManager.getInstance().isConnected()) {
                                                OnLineManager.getInstance().sendMessage(context, OnLineManager.getInstance().buildStartIdCardQuery(context));
                                            }
                                        } else if (idConfirm == 3) {
                                            // Value 3 leaves query mode, closes the dialog, stops
                                            // the online query, and then shows the real name and
                                            // id number from the zxb_id_info object in a confirm
                                            // dialog.
                                            SdkConfig.initiativeQuery = false;
                                            host.dialog.dismiss();
                                            if (OnLineManager.getInstance().isConnected()) {
                                                OnLineManager.getInstance().sendMessage(context, OnLineManager.getInstance().buildStopIdCardQuery(context));
                                            }
                                            showToast(context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_three", context)));
                                            final JSONObject zxb_id_info = JsonUtils.getJSONObject(jsonObject, "zxb_id_info");
                                            final String realName = JsonUtils.getString(zxb_id_info, "real_name");
                                            final String idNumber = JsonUtils.getString(zxb_id_info, "id_number");
                                            new ConfirmDialog2(context, true, new ConfirmDialog2.ConfirmListener() {

                                                @Override
                                                public void onConfirm() {

                                                }

                                            })
                                                    .showAnim(new BounceBottomEnter())
                                                    .dismissAnim(new ZoomOutExit())
                                                    .showIdInfo(true)
                                                    .setRealName(realName)
                                                    .setIdNumber(idNumber)
                                                    .dimEnabled(true).show();

                                        }
                                    } catch (Exception e) {
                                        // A malformed body is only printed; the user sees no
                                        // message and the state is unchanged.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int code, String errMsg) {
                            showToast(errMsg);
                        }
                    });
                }
            });
        } else {
            // Normal mode: the button only validates the inputs and hands off to the presenter,
            // which answers through onVerifySuccess or showFieldError.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEdit.getText().toString().trim();
                    String ident = idEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        showToast("请输入您的姓名！");
                        return;
                    }
                    if (TextUtils.isEmpty(ident)) {
                        showToast("请输入您的身份证号！");
                        return;
                    }
                    // verifyType "2" also requires the phone and SMS code, checked in that order
                    // after name and identity; any other type passes null for both.
                    if (SdkConfig.verifyType.equals("2")) {
                        String phone = phoneEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(phone)) {
                            showToast("请输入您的手机！");
                            return;
                        }
                        String code = authCodeInput.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            showToast("请输入您的手机验证码！");
                            return;
                        }
                        presenter.submitVerify(name, ident, SdkConfig.verifyType, phone, code);
                    } else {
                        presenter.submitVerify(name, ident, SdkConfig.verifyType, null, null);
                    }
                }
            });
        }

        // Starting state: the form is shown and the result panel is hidden until showVerifyState
        // decides otherwise.
        formLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        // Clear buttons start hidden; the focus and text listeners below show them.
        nameClearButton.setVisibility(View.GONE);
        idClearButton.setVisibility(View.GONE);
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

        // The name field takes plain text; the id field uses the text class with the URI
        // variation.
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        idEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (SdkConfig.initiativeQuery) {

        } else {
            // Gaining or losing focus first hides any field error, then swaps the icon to its
            // selected or normal drawable and shows or hides the clear button.
            nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    nameErrorIcon.setVisibility(View.GONE);
                    nameErrorMark.setVisibility(View.GONE);
                    nameErrorText.setVisibility(View.GONE);
                    if (hasFocus) {
                        nameIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_user_select", context));
                        nameClearButton.setVisibility(View.VISIBLE);
                    } else {
                        nameIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_user", context));
                        nameClearButton.setVisibility(View.GONE);
                    }
                }
            });
        }
        if (SdkConfig.initiativeQuery) {
        } else {
            idEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    idErrorIcon.setVisibility(View.GONE);
                    idErrorMark.setVisibility(View.GONE);
                    idErrorText.setVisibility(View.GONE);
                    if (hasFocus) {
                        idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id_select", context));
                        idClearButton.setVisibility(View.VISIBLE);
                    } else {
                        idIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_id", context));
                        idClearButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Error views start hidden and appear only when showFieldError is given the name code.
        nameErrorIcon.setVisibility(View.GONE);
        nameErrorMark.setVisibility(View.GONE);
        nameErrorText.setVisibility(View.GONE);
        if (SdkConfig.initiativeQuery) {

        } else {
            // On every edit the submit button is enabled only when all required fields are
            // non-empty. For example, with verifyType "1", name "Li" and an empty id, the button
            // is disabled. With verifyType "2" the phone and code fields must be filled as well.
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!SdkConfig.verifyType.equals("2")) {
                        if (nameEdit.getText().length() == 0 || idEdit.getText().length() == 0) {
                            submitButton.setEnabled(false);
                        } else {
                            submitButton.setEnabled(true);
                        }
                    } else {
                        if (nameEdit.getText().length() == 0 || idEdit.getText().length() == 0 || phoneEdit.getText().length() == 0 || authCodeInput.getText().length() == 0) {
                            submitButton.setEnabled(false);
                        } else {
                            submitButton.setEnabled(true);
                        }
                    }
                    // Any edit hides a server error shown by showFieldError and brings back the clear
                    // button.
                    nameClearButton.setVisibility(View.VISIBLE);
                    nameErrorIcon.setVisibility(View.GONE);
                    nameErrorMark.setVisibility(View.GONE);
                    nameErrorText.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        // Tapping the error icon discards the rejected name, puts the cursor back in the field,
        // and swaps the error views for the clear button.
        nameErrorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.getText().clear();
                nameEdit.requestFocus();
                nameClearButton.setVisibility(View.VISIBLE);
                nameErrorIcon.setVisibility(View.GONE);
                nameErrorMark.setVisibility(View.GONE);
                nameErrorText.setVisibility(View.GONE);
            }
        });

        // Same starting state as the name error views; showFieldError reveals them only for the id
        // code.
        idErrorIcon.setVisibility(View.GONE);
        idErrorMark.setVisibility(View.GONE);
        idErrorText.setVisibility(View.GONE);
        if (SdkConfig.initiativeQuery) {

        } else {
            // Same rule as the name watcher, so the button state stays correct whichever field
            // changes last.
            idEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!SdkConfig.verifyType.equals("2")) {
                        if (nameEdit.getText().length() == 0 || idEdit.getText().length() == 0) {
                            submitButton.setEnabled(false);
                        } else {
                            submitButton.setEnabled(true);
                        }
                    } else {
                        if (nameEdit.getText().length() == 0 || idEdit.getText().length() == 0 || phoneEdit.getText().length() == 0 || authCodeInput.getText().length() == 0) {
                            submitButton.setEnabled(false);
                        } else {
                            submitButton.setEnabled(true);
                        }
                    }
                    // Any edit hides the server error for the id and brings back its clear button.
                    idClearButton.setVisibility(View.VISIBLE);
                    idErrorIcon.setVisibility(View.GONE);
                    idErrorMark.setVisibility(View.GONE);
                    idErrorText.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        // Clears the rejected id and refocuses the field, in the same way as the name error icon.
        idErrorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idEdit.getText().clear();
                idEdit.requestFocus();
                idClearButton.setVisibility(View.VISIBLE);
                idErrorIcon.setVisibility(View.GONE);
                idErrorMark.setVisibility(View.GONE);
                idErrorText.setVisibility(View.GONE);
            }
        });

        // Phone and code rows are hidden by default and shown only for verifyType "2"; all phone
        // and code wiring below is skipped otherwise.
        phoneLayout.setVisibility(View.GONE);
        authCodeLayout.setVisibility(View.GONE);
        if (SdkConfig.verifyType.equals("2")) {
            phoneLayout.setVisibility(View.VISIBLE);
            authCodeLayout.setVisibility(View.VISIBLE);
            // setRawInputType brings up a numeric keyboard without adding a number filter to the
            // field.
            phoneEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            if (SdkConfig.initiativeQuery) {

            } else {
                phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            phoneIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_phone_select", context));
                            phoneClearButton.setVisibility(View.VISIBLE);
                        } else {
                            phoneIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_phone", context));
                            phoneClearButton.setVisibility(View.GONE);
                        }
                    }
                });
                // This watcher is attached only when verifyType is "2", so it always applies the
                // four-field rule.
                phoneEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (nameEdit.getText().length() == 0 || idEdit.getText().length() == 0 || phoneEdit.getText().length() == 0 || authCodeInput.getText().length() == 0) {
                            submitButton.setEnabled(false);
                        } else {
                            submitButton.setEnabled(true);
                        }
                        phoneClearButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
            // The phone clear button starts hidden and its click handler is set in both modes; in
            // query mode nothing makes it visible again.
            phoneClearButton.setVisibility(View.GONE);
            phoneClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneEdit.getText().clear();
                    phoneEdit.requestFocus();
                }
            });
            // Stops the keyboard from opening its full-screen extracted editor, for example in
            // landscape.
            phoneEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            authCodeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // Clears any leftover code so that an old code is not submitted with new details.
            authCodeInput.getText().clear();
            authCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        authCodeIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify_select", context));
                    } else {
                        authCodeIcon.setImageResource(ResUtils.getDrawableId("rsdk_fw_verify", context));
                    }
                }
            });
            // Uses the four-field rule and, unlike the phone watcher, is attached in query mode
            // too.
            authCodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (nameEdit.getText().length() == 0 || idEdit.getText().length() == 0 || phoneEdit.getText().length() == 0 || authCodeInput.getText().length() == 0) {
                        submitButton.setEnabled(false);
                    } else {
                        submitButton.setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            authCodeInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // Checks name, identity and phone in that order, stopping at the first empty one,
            // before asking for a code.
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String name = nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        showToast("请输入您的姓名！");
                        return;
                    }
                    String identity = idEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(identity)) {
                        showToast("请输入您的身份证号！");
                        return;
                    }
                    String phone = phoneEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        showToast("请输入您的手机号！");
                        return;
                    }
                    submitIdentityAndPhone(name, identity, phone);
                }
            });
        }
        // loadVerifyInfo runs after all listeners are attached, so a result arriving later finds the
        // views fully wired.
        presenter.loadVerifyInfo();
        onViewInitialized();
    }

    /**
     * Requests an SMS for the given phone with the purpose "verify" and the configured SMS key. On
     * success it shows the server's message and locks the button for the countdown; on failure it
     * only shows the error text.
     */
    private void sendVerifyCode(final String phone) {
        SmsCodeApi.sendSmsCode(context, new HttpCallback() {
            @Override
            public void onSuccess(final HttpResponse httpResponse) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(httpResponse.message);
                        getCodeButton.setTextColor(Color.parseColor("#31A6D2"));
                        getCodeButton.setEnabled(false);
                        // The button stays disabled until the timer's onFinish re-enables it, so
                        // only one countdown can run from a tap.
                        countDownTimer.start();
                    }
                });
            }

            @Override
            public void onFailure(final int code, final String errMsg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(errMsg);
                    }
                });
            }
        }, phone, "verify", SdkConfig.smsKey);
    }

    /**
     * Two requests in a chain: checkIdInfo runs first, and sendVerifyCode is called only when it
     * succeeds, so details that fail the check never send an SMS.
     */
    private void submitIdentityAndPhone(String name, String identity, final String phone) {
        IdVerifyApi.checkIdInfo(context, SdkConfig.phoneVerifyKey, name, identity, phone, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse httpResponse) {
                // Not posted to the handler because this step only starts another request;
                // sendVerifyCode posts its own view updates.
                sendVerifyCode(phone);
            }

            @Override
            public void onFailure(final int code, final String errMsg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(errMsg);
                    }
                });
            }
        });
    }

    @Override
    public void onVerifySuccess(String message) {
        showToast(message);
        host.dialog.dismiss();
        SdkConfig.realNameVerified = true;
        LoginManager.getInstance().showRealNameSuccess();
    }

    /**
     * A null result, or one that matches no branch, leaves the form visible. onViewUpdated is
     * still called.
     */
    @Override
    public void showVerifyState(VerifyResult verifyResult) {
        // Status "2" matters only in query mode: it fills the fields from idInfo and locks them so
        // the pending query refers to the same person.
        if (verifyResult != null && "2".equals(verifyResult.status) && SdkConfig.initiativeQuery) {
            idEdit.setText(verifyResult.idInfo.idNumber);
            nameEdit.setText(verifyResult.idInfo.realName);
            nameEdit.setEnabled(false);
            idEdit.setEnabled(false);
        }
        // Status "3" closes the dialog, stops the online query and shows the confirm dialog
        // without id details.
        if (verifyResult != null && "3".equals(verifyResult.status)) {
            host.dialog.dismiss();
            if (OnLineManager.getInstance().isConnected()) {
                OnLineManager.getInstance().sendMessage(context, OnLineManager.getInstance().buildStopIdCardQuery(context));
            }
            ToastUtils.showShort(context, context.getResources().getString(ResUtils.getStringId("rsdk_common_tips_verify_initiative_query_result_three", context)));
            new ConfirmDialog2(context, true, new ConfirmDialog2.ConfirmListener() {
                @Override
                public void onConfirm() {
                }
            })
                    .showAnim(new BounceBottomEnter())
                    .dismissAnim(new ZoomOutExit())
                    .dimEnabled(true)
                    .show();
        }
        // The status checks above are separate ifs, so this chain still runs after them. Status
        // "1" needs both realName and idCard non-empty to show the result panel; for example
        // status "1" with an empty idCard falls through to the form. A null status with both
        // values takes the second branch, which does the same but sends no stop message.
        if (verifyResult != null && "1".equals(verifyResult.status) && !TextUtils.isEmpty(verifyResult.realName) && !TextUtils.isEmpty(verifyResult.idCard)) {
            if (OnLineManager.getInstance().isConnected()) {
                OnLineManager.getInstance().sendMessage(context, OnLineManager.getInstance().buildStopIdCardQuery(context));
            }
            SdkConfig.initiativeQuery = false;
            SdkConfig.realNameVerified = true;
            formLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            // Each result line is a label string followed directly by the value.
            nameResultText.setText(context.getString(ResUtils.getStringId("rsdk_fw_name", context)) + verifyResult.realName);
            idResultText.setText(context.getString(ResUtils.getStringId("rsdk_fw_id_card", context)) + verifyResult.idCard);
        } else if (verifyResult != null && verifyResult.status == null && !TextUtils.isEmpty(verifyResult.realName) && !TextUtils.isEmpty(verifyResult.idCard)) {
            SdkConfig.initiativeQuery = false;
            SdkConfig.realNameVerified = true;
            formLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            nameResultText.setText(context.getString(ResUtils.getStringId("rsdk_fw_name", context)) + verifyResult.realName);
            idResultText.setText(context.getString(ResUtils.getStringId("rsdk_fw_id_card", context)) + verifyResult.idCard);
        } else {
            // Reached for null, for statuses "2" and "3", and for any result missing a name or id
            // number.
            formLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }

        onViewUpdated();
    }

    @Override
    public void showFieldError(int code, String errMsg) {
        if (code == 4022) {
            nameErrorText.setText("请输入正确的姓名");
            // The mark is sized to the error text's width, which is known only after layout. The
            // listener therefore runs before each draw until that width is non-zero and then
            // removes itself; returning true lets the frame draw.
            nameErrorText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams layoutParams = nameErrorMark.getLayoutParams();
                    layoutParams.width = nameErrorText.getWidth();
                    nameErrorMark.setLayoutParams(layoutParams);
                    nameClearButton.setVisibility(View.GONE);
                    nameErrorIcon.setVisibility(View.VISIBLE);
                    nameErrorMark.setVisibility(View.VISIBLE);
                    nameErrorText.setVisibility(View.VISIBLE);
                    if (nameErrorText.getWidth() != 0) {
                        nameErrorText.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });

        } else if (code == 4015) {
            idErrorText.setText("请输入正确的身份证号码");
            idErrorText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams layoutParams = idErrorMark.getLayoutParams();
                    // The mark takes the measured width, while the listener still waits for a
                    // non-zero laid-out width before removing itself.
                    layoutParams.width = idErrorText.getMeasuredWidth();
                    idErrorMark.setLayoutParams(layoutParams);
                    idClearButton.setVisibility(View.GONE);
                    idErrorIcon.setVisibility(View.VISIBLE);
                    idErrorMark.setVisibility(View.VISIBLE);
                    idErrorText.setVisibility(View.VISIBLE);
                    if (idErrorText.getWidth() != 0) {
                        idErrorText.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else {
            showToast(errMsg);
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is stopped and the countdown cancelled so no timer tick posts label
        // updates after the page is gone.
        presenter.stop();
        countDownTimer.cancel();
    }

    /**
     * Wraps type and data in a WebPayload and dispatches it under the key "web" to each of the
     * three host interfaces the host implements. A host that implements more than one receives it
     * once per interface, and a host that implements none receives nothing.
     */
    private void dispatchWebAction(String type, String data) {
        WebPayload webPayload = new WebPayload();
        webPayload.type = type;
        webPayload.data = data;
        if (host instanceof WebActionHost) {
            WebActionHost webActionHost = (WebActionHost) host;
            webActionHost.dispatch("web", webPayload);
        }
        if (host instanceof WebActionHostExt) {
            WebActionHostExt webActionHost = (WebActionHostExt) host;
            webActionHost.dispatch("web", webPayload);
        }
        if (host instanceof WebActionHostPro) {
            WebActionHostPro webActionHost = (WebActionHostPro) host;
            webActionHost.dispatch("web", webPayload);
        }
    }
}
