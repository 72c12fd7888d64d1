/*
 * Defines the two sides of real-name verification: the presenter loads the status and submits
 * details, and it reports back through the view's success, state and field-error methods. start
 * and stop mark the span during which the presenter may call the view.
 */
package com.dalterio.module.account.contract;

import com.dalterio.module.account.bean.VerifyResult;

public interface IdVerifyContract {

    interface IdVerifyView {
        void setPresenter(IdVerifyPresenter presenter);

        void onVerifySuccess(String msg);

        void showVerifyState(VerifyResult result);

        void showFieldError(int code, String errMsg);
    }

    interface IdVerifyPresenter {
        void start();

        void loadVerifyInfo();

        void submitVerify(String name, String idCard, String verifyType, String phone, String code);

        void stop();
    }
}
