package com.dalterio.module.online.session;

import android.content.Context;

import com.dalterio.module.track.TrackReporter;

/**
 * Reports the start of the online session on the SDK's own platform to tracking.
 */
public class RaStarSessionStart {

    private static RaStarSessionStart instance;

    public static synchronized RaStarSessionStart getInstance() {
        if (instance == null) {
            instance = new RaStarSessionStart();
        }
        return instance;
    }

    public void start(Context context) {
        TrackReporter.trackSdkRunLog(context, "session_start");
    }
}
