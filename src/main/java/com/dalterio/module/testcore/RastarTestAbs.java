package com.dalterio.module.testcore;

import android.app.Activity;

import java.util.HashMap;

/**
 * 接入测试核心: the SDK tells it every API call and lifecycle step it sees. An implementation is
 * present only in test builds (SjoysApplication creates it by name).
 */
public abstract class RastarTestAbs {

    public abstract void init(Activity activity);

    public abstract void notifyChange(String action);

    public abstract void notifyRoleChange(String action, HashMap<String, String> infos);

    public abstract void startTest(Activity activity);

    public abstract void stopTest();
}
