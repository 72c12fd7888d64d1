package com.dalterio.module.control.state;

/**
 * The notice kind the last signed "notify" armed; pending until SdkEvents.handleNotice acts on it.
 */
public class NoticeState {

    public static boolean browserLink;
    public static boolean platformLink;
    public static boolean countdown;
    public static boolean pending;

    public static void reset() {
        browserLink = false;
        platformLink = false;
        countdown = false;
        pending = false;
    }
}
