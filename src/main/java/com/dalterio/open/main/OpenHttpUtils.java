/*
 * Keeps one eagerly created instance holding the Application passed to init; each init call
 * replaces the stored object.
 */
package com.dalterio.open.main;

import android.app.Application;

/**
 * 网络模块初始化，保存应用对象
 */
public class OpenHttpUtils {

    private static final OpenHttpUtils instance = new OpenHttpUtils();

    /**
     * Null until init runs.
     */
    private Application application;

    public static OpenHttpUtils getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }
}
