package com.dalterio.module.control.listener;

/**
 * Enabled while a countdown notice waits for SdkEvents.handleNotice.
 */
public class CountdownListener {

    public static boolean enabled;
}
