package com.dalterio.module.online.model;

/**
 * "notify_minors_limit": a minor's play time is used up; confirm_state 1 ends the session.
 */
public class MinorsLimitMessage {

    private String action;
    private String notifyMsgId;
    private String sign;
    private String tm;
    private Data data;

    public void setAction(String action) {
        this.action = action;
    }

    public String getNotifyMsgId() {
        return notifyMsgId;
    }

    public void setNotifyMsgId(String notifyMsgId) {
        this.notifyMsgId = notifyMsgId;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int confirmState;
        private String tips;

        public int getConfirmState() {
            return confirmState;
        }

        public void setConfirmState(int confirmState) {
            this.confirmState = confirmState;
        }

        public String getTips() {
            return tips;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }
    }
}
