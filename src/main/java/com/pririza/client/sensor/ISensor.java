/*
 * Common lifecycle each feature wrapper implements: support check, readiness listener, start and
 * stop, and pause and resume hooks.
 */
package com.pririza.client.sensor;

import com.pririza.client.SensorListener;

public interface ISensor {

    void checkIfSensorIsReady();
    boolean isSupported();
    void onPause();
    void onResume();
    void setSensorListener(SensorListener listener);
    void start();
    void stop();
}
