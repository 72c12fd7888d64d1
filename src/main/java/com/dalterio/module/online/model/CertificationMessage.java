package com.dalterio.module.online.model;

/**
 * "notify_fcm_without_real_name_popup" on the SDK's own platform: the account still needs a
 * real name.
 */
public class CertificationMessage {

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

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int confirmState;
        private int state;
        private int verifyType;

        public void setConfirmState(int confirmState) {
            this.confirmState = confirmState;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setVerifyType(int verifyType) {
            this.verifyType = verifyType;
        }
    }
}
