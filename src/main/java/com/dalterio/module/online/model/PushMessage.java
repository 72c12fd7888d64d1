/*
 * A generic envelope for pushed messages. D is the payload type that each subclass fixes, so
 * subclasses add only their Data class and share these envelope fields.
 */
package com.dalterio.module.online.model;

/**
 * A message the server pushes on the online session: {action, notify_msg_id, tm, sign, data}.
 */
public class PushMessage<D> {

    private String action;
    private String notifyMsgId;
    /**
     * Kept as the string that arrived, not parsed to a number.
     */
    private String tm;
    private String sign;
    /**
     * The parsed payload of type D; it is null until setData is called.
     */
    private D data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getNotifyMsgId() {
        return notifyMsgId;
    }

    public void setNotifyMsgId(String notifyMsgId) {
        this.notifyMsgId = notifyMsgId;
    }

    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }
}
