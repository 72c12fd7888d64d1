package com.dalterio.module.online.model;

/**
 * The server's answer to a message the SDK sent (connect, chat, level_up, role_rename).
 */
public class MessageResponse {

    private int code;
    private String action;
    private String msg;
    private String msgId;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
