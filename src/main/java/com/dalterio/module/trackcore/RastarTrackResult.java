package com.dalterio.module.trackcore;

/**
 * Told once the OAID lookup has finished (with or without an id).
 */
public interface RastarTrackResult {
    void onResult();
}
