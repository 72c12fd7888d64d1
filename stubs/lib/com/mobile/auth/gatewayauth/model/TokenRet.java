/*
 * Stand-in for the one-tap phone login SDK's result (not the real SDK): {"code":..,"token":..}.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONObject;

/**
 * Parses the result JSON; unparseable input leaves code and token null.
 */
public class TokenRet {
    private String code;
    private String token;

    public static TokenRet fromJson(String json) {
        TokenRet ret = new TokenRet();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            return ret;
        }
        ret.code = jsonObject.optString("code");
        ret.token = jsonObject.optString("token");
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
