/*
 * Presenter for real-name verification: it calls IdVerifyApi and forwards the results to the view.
 * loadVerifyInfo parses the status reply into a VerifyResult, and submitVerify passes on the
 * server message or the error code and message. Every callback checks started, which start sets
 * and stop clears. Replies that arrive before start or after stop never reach the view.
 */
package com.dalterio.module.account.presenter;

import android.content.Context;

import com.dalterio.framework.log.Logger2;
import com.dalterio.framework.request.HttpCallback;
import com.dalterio.framework.request.HttpResponse;
import com.dalterio.framework.utils.JsonUtils;
import com.dalterio.module.account.bean.VerifyResult;
import com.dalterio.module.account.contract.IdVerifyContract;
import com.dalterio.module.common.api.IdVerifyApi;

import org.json.JSONObject;

/**
 * 实名认证：查询用户实名状态、提交实名信息
 */
public class IdVerifyInteractor implements IdVerifyContract.IdVerifyPresenter {
    private static final String TAG = "IdVerify";
    private Context context;
    private IdVerifyContract.IdVerifyView view;
    private boolean started;

    public IdVerifyInteractor(Context context, IdVerifyContract.IdVerifyView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void loadVerifyInfo() {
        IdVerifyApi.queryVerifyState(context, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // If response.data is not valid JSON, result stays null and the view receives
                // null, the same as after a request failure.
                VerifyResult result = null;
                try {
                    JSONObject j = new JSONObject(response.data);
                    result = new VerifyResult();
                    // status is null when the field is absent, unlike the other strings, which
                    // JsonUtils turns into empty text.
                    result.status = j.has("status") ? j.getString("status") : null;
                    result.realName = JsonUtils.getString(j, "real_name");
                    result.idCard = JsonUtils.getString(j, "id_card");
                    // When the nested object is absent, idInfo keeps its null fields.
                    JSONObject info = j.optJSONObject("zxb_id_info");
                    if (info != null) {
                        result.idInfo.realName = JsonUtils.getString(info, "real_name");
                        result.idInfo.idNumber = JsonUtils.getString(info, "id_number");
                    }
                } catch (Exception e) {
                    Logger2.log(TAG, "verify state parse exception --> " + e);
                }
                if (started) view.showVerifyState(result);
            }

            @Override
            public void onFailure(int code, String msg) {
                if (started) view.showVerifyState(null);
            }
        });
    }

    @Override
    public void submitVerify(String name, String idCard, String verifyType, String phone, String code) {
        IdVerifyApi.submitVerify(context, name, idCard, verifyType, phone, code, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                if (started) view.onVerifySuccess(response.message);
            }

            @Override
            public void onFailure(int code, String msg) {
                // The server's code and message reach the view unchanged.
                if (started) view.showFieldError(code, msg);
            }
        });
    }

    /** 页面销毁后不再回调视图 */
    @Override
    public void stop() {
        started = false;
    }
}
