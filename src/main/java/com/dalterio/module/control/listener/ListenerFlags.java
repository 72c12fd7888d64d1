package com.dalterio.module.control.listener;

/**
 * Which notice listeners the online session has armed.
 */
public class ListenerFlags {

    public static boolean browserLink;
    public static boolean platformLink;
    public static boolean countdown;
}
