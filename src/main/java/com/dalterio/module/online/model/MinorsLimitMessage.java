/*
 * The payload of the minors-limit push: an int confirm state and the tips text to show.
 */
package com.dalterio.module.online.model;

/**
 * "notify_minors_limit": a minor's play time is used up; confirm_state 1 ends the session.
 */
public class MinorsLimitMessage extends PushMessage<MinorsLimitMessage.Data> {

    public static class Data {
        /**
         * An int, so it is 0 until it is set.
         */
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
