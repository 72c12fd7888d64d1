package com.dalterio.framework.request;

/**
 * HttpClient 回调，在主线程执行
 */
public interface HttpCallback {
    /** 服务端 code 为 200 */
    void onSuccess(HttpResponse response);

    /** 网络错误（code -1）、返回格式错误（code -2）或服务端 code 非 200 */
    void onFailure(int code, String msg);
}
