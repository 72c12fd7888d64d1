package com.dalterio.module.online.session;

import android.content.Context;

import com.dalterio.module.track.TrackReporter;

/**
 * Reports the stop of the online session on the SDK's own platform to tracking.
 */
public class RaStarSessionStop {

    private static RaStarSessionStop instance;

    public static synchronized RaStarSessionStop getInstance() {
        if (instance == null) {
            instance = new RaStarSessionStop();
        }
        return instance;
    }

    public void stop(Context context) {
        TrackReporter.trackSdkRunLog(context, "session_stop");
    }
}
