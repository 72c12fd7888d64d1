/*
 * Shows one account to continue with, first the one from AccountStore.loadAccount. A popup over
 * the AccountRecords list can replace it. Enter logs in with that account's stored user name and
 * password through a LoginPresenterImpl that gets this view as its callback. Enter without any
 * account, and the "other" link, both open the "login" page. close() detaches the presenter before
 * the base cleanup.
 */
package com.dalterio.module.login.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalterio.module.login.AccountPopup;
import com.dalterio.module.login.AccountStore;
import com.dalterio.module.login.LoginConfig;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.model.AccountInfo;
import com.dalterio.module.login.presenter.LoginPresenterImpl;
import com.dalterio.module.login.view.base.BaseLoginView;
import com.dalterio.module.track.TrackReporter;

/**
 * 页面 "switch"：用本地保存的账号进入游戏，或从账号列表另选一个，或去账号登录页。
 */
public class SwitchAccountView extends BaseLoginView {

    /**
     * Created with this view as its callback and detached in close().
     */
    private final LoginPresenterImpl presenter;
    /**
     * Null when nothing is saved and no account has been picked from the popup.
     */
    private AccountInfo selected;

    public SwitchAccountView(Activity activity, LoginConfig controller) {
        super(activity, controller);
        presenter = new LoginPresenterImpl(this);
    }

    @Override
    protected View createView() {
        return inflate("rsdk_user_switch_layout");
    }

    @Override
    protected void initListeners() {
        final TextView nameText = find("rsdk_user_switch_name_tv");
        selected = AccountStore.loadAccount(mActivity);
        if (selected != null) {
            nameText.setText(selected.getAccountName());
        }
        find("rsdk_user_switch_more_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is as wide as the name field and anchored to it. Only onSelect acts;
                // the other two callbacks do nothing.
                new AccountPopup(mActivity, nameText.getWidth(), AccountRecords.getAccountList(mActivity), true, new AccountPopup.AccountSelectListener() {
                    @Override
                    public void onSelect(AccountInfo account) {
                        selected = account;
                        nameText.setText(account.getAccountName());
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onDefaultChanged(AccountInfo account) {
                    }
                }).showAt(nameText, 0, 0);
            }
        });
        find("rsdk_user_switch_enter_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an account there is nothing to log in with, so the account login page
                // opens instead.
                if (selected == null) {
                    mPageController.switchPage("login");
                    return;
                }
                TrackReporter.trackSdkNodeLog(mActivity, "change_button_submit");
                presenter.login(selected.getUserName(), selected.getPassword());
                // The loading dialog comes up after the login call starts. onHide() and close()
                // hide it.
                showLoading();
            }
        });
        find("rsdk_user_switch_other_tv").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackReporter.trackSdkNodeLog(mActivity, "change_button_other");
                mPageController.switchPage("login");
            }
        });
    }

    @Override
    public void onShow() {
        TrackReporter.trackSdkNodeLog(mActivity, "change_index");
    }

    @Override
    public Object close() {
        // Detaches first, then lets the base hide the loading dialog and cancel any countdown.
        presenter.detach();
        return super.close();
    }
}
