package com.dalterio.module.online.model;

/**
 * A notice the server pushes ("notify"), signed with the app key.
 */
public class NotifyMessage {

    private String action;
    private String notifyMsgId;
    private String tm;
    private String sign;
    private Data data;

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

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String title;
        private String content;
        private String intro;
        // 1 browser link, 2 platform link, 3 countdown
        private String dtype;
        private String url;
        private int isBrowser;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }

        public String getDtype() {
            return dtype;
        }

        public void setDtype(String dtype) {
            this.dtype = dtype;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getIsBrowser() {
            return isBrowser;
        }

        public void setIsBrowser(int isBrowser) {
            this.isBrowser = isBrowser;
        }
    }
}
