package com.dalterio.module.online.model;

/**
 * "notify_fcm_without_real_name_popup" on the SDK's own platform: the account still needs a
 * real name.
 */
public class CertificationMessage extends PushMessage<CertificationMessage.Data> {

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
