/*
 * Holds the context, the dialog and the current page. showPage puts the page's view into the
 * dialog and shows it, and goBack marks the close as a return before dismissing. dialog must be
 * assigned, as DialogHost does, before either method runs.
 */
package com.dalterio.module.account.host;

import android.app.Dialog;
import android.content.Context;

import com.dalterio.module.account.view.base.BasePage;

/**
 * 承载Page的容器，dialog为Page所在的对话框
 */
public class PageHost {
    public Context context;
    public Dialog dialog;
    protected BasePage page;
    protected boolean wentBack;

    public PageHost(Context context) {
        this.context = context;
    }

    public void showPage(BasePage page) {
        this.page = page;
        dialog.setContentView(page.getView());
        dialog.show();
    }

    /**
     * 返回：关闭Page所在的对话框，destroy为true时销毁Page
     */
    public void goBack(boolean destroy) {
        if (destroy && page != null) {
            page.onDestroy();
            page = null;
        }
        // Set before dismiss so the dismiss listener can read it; this class never sets it back to
        // false.
        wentBack = true;
        dialog.dismiss();
    }
}
