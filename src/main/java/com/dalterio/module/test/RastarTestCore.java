/*
 * Test implementation of RastarTestAbs that turns each callback into a text line, appends it to
 * the public records list and logs it under RSTestCore.
 */
package com.dalterio.module.test;

import android.app.Activity;

import com.dalterio.framework.log.Logger2;
import com.dalterio.module.testcore.RastarTestAbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 接入测试: records and logs each call the SDK tells it of, in order.
 */
public class RastarTestCore extends RastarTestAbs {

    private static final String TAG = "RSTestCore";

    /**
     * Lines keep arrival order. For example, notifyRoleChange("level_up", {a=1}) adds "level_up
     * {a=1}".
     */
    public final List<String> records = new ArrayList<>();

    private void record(String line) {
        records.add(line);
        Logger2.log(TAG, line);
    }

    @Override
    public void init(Activity activity) {
        record("init " + activity.getClass().getSimpleName());
    }

    @Override
    public void notifyChange(String action) {
        record(action);
    }

    @Override
    public void notifyRoleChange(String action, HashMap<String, String> infos) {
        record(action + " " + infos);
    }

    @Override
    public void startTest(Activity activity) {
        record("startTest");
    }

    @Override
    public void stopTest() {
        record("stopTest");
    }
}
