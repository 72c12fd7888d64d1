/*
 * Holds one parsed server reply: the numeric code, its message, and the data part as JSON text,
 * which data, body and content all refer to as the same string.
 */
package com.dalterio.framework.request;

/**
 * 服务端返回 {"code":..,"msg":..,"data":..}；data 部分的 JSON 文本可按 data、body、content 读取，三者是同一个值
 */
public class HttpResponse {

    public final int code;
    public final String message;
    public final String data;
    public final String body;
    public final String content;

    public HttpResponse(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.body = data;
        this.content = data;
    }
}
