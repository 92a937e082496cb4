/*
 * Callback for when a sensor, or in Iowa every sensor, becomes ready.
 */
package com.pririza.client;

public interface SensorListener {
    void onSensorsReady();
}
