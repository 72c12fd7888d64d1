/*
 * Null-tolerant JSON readers: each returns a default (empty text, 0, false or null) when the
 * object is null or the field is missing, so parsing code needs no per-field checks.
 */
package com.dalterio.framework.utils;

import org.json.JSONObject;

/**
 * JSON 取值，对象为空或字段不存在时返回默认值
 */
public class JsonUtils {

    public static String getString(JSONObject object, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null"; here a
        // JSON null becomes an empty string.
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    public static int getInt(JSONObject object, String key) {
        return object == null ? 0 : object.optInt(key, 0);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        return object != null && object.optBoolean(key, false);
    }

    /** 字段可以是对象，也可以是对象的 JSON 文本；都不是时返回 null */
    public static JSONObject getJSONObject(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        JSONObject value = object.optJSONObject(key);
        if (value == null) {
            try {
                // Fallback for a field holding JSON text such as "{\"a\":1}"; a missing field
                // yields empty text, which fails to parse and so returns null.
                value = new JSONObject(object.optString(key));
            } catch (Exception e) {
                return null;
            }
        }
        return value;
    }
}
