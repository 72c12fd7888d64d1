/*
 * Holds the two integer switches that MacConfig reads from the properties file; both are 0 unless
 * set.
 */
package com.dalterio.msdk.model;

/**
 * 平台配置
 */
public class MacBean {

    private int loggerSwitch;
    /** 1 时退出走 SDK/渠道的退出流程，否则显示系统退出框 */
    private int showExit;

    public int getLoggerSwitch() {
        return loggerSwitch;
    }

    public void setLoggerSwitch(int loggerSwitch) {
        this.loggerSwitch = loggerSwitch;
    }

    public int getShowExit() {
        return showExit;
    }

    public void setShowExit(int showExit) {
        this.showExit = showExit;
    }
}
