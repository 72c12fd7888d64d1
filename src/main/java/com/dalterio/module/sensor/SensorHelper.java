/*
 * Gets the system SensorManager from a Context, then registers or removes a listener for the
 * default gyroscope at the game delay rate; init must run first, because until then register and
 * unregister silently do nothing while the manager is null.
 */
package com.dalterio.module.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 陀螺仪辅助类
 *
 */
public class SensorHelper implements SensorController{

    private SensorManager sensorManager;

    @Override
    public void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void register(SensorEventListener listener) {
        if (sensorManager != null){
            sensorManager.registerListener(listener,sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void unregister(SensorEventListener listener) {
        if (sensorManager != null){
            sensorManager.unregisterListener(listener);
        }
    }
}
