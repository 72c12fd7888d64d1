package com.dalterio.module.control.listener;

/**
 * Enabled while a notice linking to a web page waits for SdkEvents.handleNotice.
 */
public class BrowserLinkListener {

    public static boolean enabled;
}
