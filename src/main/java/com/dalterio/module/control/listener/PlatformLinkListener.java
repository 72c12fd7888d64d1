package com.dalterio.module.control.listener;

/**
 * Enabled while a notice linking to a page inside the SDK waits for SdkEvents.handleNotice.
 */
public class PlatformLinkListener {

    public static boolean enabled;
}
