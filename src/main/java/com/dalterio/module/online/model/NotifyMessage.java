/*
 * The payload fields of a "notify" push, with plain getters and setters for title, content, intro,
 * display type, url and the browser flag.
 */
package com.dalterio.module.online.model;

/**
 * A notice the server pushes ("notify"), signed with the app key.
 */
public class NotifyMessage extends PushMessage<NotifyMessage.Data> {

    public static class Data {
        private String title;
        private String content;
        private String intro;
        // 1 browser link, 2 platform link, 3 countdown
        private String dtype;
        private String url;
        /**
         * An int, so it is 0 until it is set.
         */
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
