/*
 * Hands back the raw response text on success, or a code and message on failure.
 */
package com.dalterio.framework.callback;

/**
 * 网络请求回调，成功时给出服务端返回的原始内容
 */
public interface RSHttpCallback {
    void onSuccess(String response);

    void onFail(int code, String msg);
}
