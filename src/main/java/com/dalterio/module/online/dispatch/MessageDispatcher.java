/*
 * A process-wide holder for SdkEvents. getInstance() creates it lazily under the class lock, and
 * setSdkEvents() replaces the stored value.
 */
package com.dalterio.module.online.dispatch;

import com.dalterio.module.control.SdkEvents;

/**
 * Keeps the SdkEvents that OnLineManager is created with.
 */
public class MessageDispatcher {

    private static MessageDispatcher instance;

    private SdkEvents sdkEvents;

    public static synchronized MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    public void setSdkEvents(SdkEvents sdkEvents) {
        this.sdkEvents = sdkEvents;
    }
}
