/*
 * Base for pages shown by a PageHost. getView builds the view on its first call, running
 * createView then initView, and returns that same view afterwards. The constructor copies
 * host.context, so the host's context must already be set.
 */
package com.dalterio.module.account.view.base;

import android.content.Context;
import android.view.View;

import com.dalterio.framework.utils.ToastUtils;
import com.dalterio.module.account.host.PageHost;

/**
 * Page基类：createView创建视图，initView绑定逻辑
 */
public abstract class BasePage {
    protected PageHost host;
    protected Context context;
    private View view;

    public BasePage(PageHost host) {
        this.host = host;
        this.context = host.context;
    }

    protected abstract View createView();

    protected abstract void initView();

    public View getView() {
        // initView runs right after createView, so it can find the views created there; both run
        // only once per page.
        if (view == null) {
            view = createView();
            initView();
        }
        return view;
    }

    /** initView完成后调用 */
    protected void onViewInitialized() {
    }

    /** 数据刷新视图后调用 */
    protected void onViewUpdated() {
    }

    /**
     * PageHost and DialogHost call this when they drop the page; the default does nothing.
     */
    public void onDestroy() {
    }

    protected void showToast(String msg) {
        ToastUtils.showShort(context, msg);
    }
}
