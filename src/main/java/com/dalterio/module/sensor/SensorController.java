/*
 * Takes a context through init, then adds or removes SensorEventListener instances.
 */
package com.dalterio.module.sensor;

import android.content.Context;
import android.hardware.SensorEventListener;

/**
 * 传感器监听控制
 */
public interface SensorController {
    void init(Context context);

    void register(SensorEventListener listener);

    void unregister(SensorEventListener listener);
}
