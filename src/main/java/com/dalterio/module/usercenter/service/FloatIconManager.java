/*
 * Parses the float icon JSON into FloatConfig's three static icon fields.
 */
package com.dalterio.module.usercenter.service;

import com.dalterio.framework.config.FloatConfig;

import org.json.JSONObject;

/**
 * 登录返回的悬浮球图标配置：{"full":..,"left":..,"right":..}
 */
public class FloatIconManager {

    public static void updateFloatIcon(String json) {
        try {
            // Missing keys become empty strings. Unparsable input leaves all three fields as they
            // were, because the exception comes before any assignment.
            JSONObject o = new JSONObject(json);
            FloatConfig.floatFullIcon = o.optString("full");
            FloatConfig.floatLeftIcon = o.optString("left");
            FloatConfig.floatRightIcon = o.optString("right");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
