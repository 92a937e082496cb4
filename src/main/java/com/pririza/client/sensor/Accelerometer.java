/*
 * Turns raw three-axis accelerometer events into the change on each axis since the previous event.
 * It shows that change in the sensor list and pushes it to native code. BodySensor feeds each
 * event into the overridden sensorChanged, which keeps the last raw reading in mValueLast and the
 * filtered change in mValue; getString and updateIowa then read mValue. The first event seeds
 * every array with the raw reading, and each later event replaces mValue with the absolute
 * difference, zeroing parts below 0.05. Native pushes share the base class's 300 ms throttle
 * through updating, pending and mHandler.
 */
package com.pririza.client.sensor;

import android.support.v7.app.AppCompatActivity;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.IowaApp;
import com.pririza.client.SensorAdapter;

public class Accelerometer extends BodySensor {

    /**
     * After the first event this holds the absolute change on each axis rather than the raw
     * reading; its three slots are X, Y and Z.
     */
    private float[] mValue = {Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE};
    private float[] mValueLast = {Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE};
    private float[] mValueMin  = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
    private float[] mValueMax  = {Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE};
    private boolean mInitialized = false; // set to true on the first sensor event

    /**
     * Copies element by element over the length of to, so from must be at least as long; every
     * caller here passes three-element arrays.
     */
    private void copy(float[] to, float[] from) {
        for (int i = 0; i < to.length; i++)
            to[i] = from[i];
    }

    /**
     * Example: current (0.03, 9.9, 0.1) and last (0.0, 9.8, 0.1) give about (0.03, 0.1, 0.0). The
     * result always has three slots, so current must not be longer than three.
     */
    private float[] diff(float[] current, float[] last) {
        float[] out = {0, 0, 0};
        for (int i = 0; i < current.length; i++)
            out[i] = Math.abs(current[i] - last[i]);

        return out;
    }

    /**
     * Works in place, and the diff results it receives are never negative, so only values under
     * the 0.05 threshold are cut. Continuing the diff example, (0.03, 0.1, 0.0) becomes (0, 0.1,
     * 0).
     */
    private void rounds(float[] current) {
        // avoid noise
        for (int i = 0; i < current.length; i++) {
            if (current[i] < 0.05)
                current[i] = 0;
        }
    }

    public Accelerometer(AppCompatActivity context, int type, SensorAdapter adapter, String componentName, int componentID, String unit) {
        super(context, type, adapter, componentName, componentID, unit);
    }

    @Override
    protected String getString() {
        return  "X=" + String.format("%.1f", mValue[0]) + " " + mUnit + " ;" +
                " Y=" + String.format("%.1f", mValue[1]) + " " + mUnit + " ;" +
                " Z=" + String.format("%.1f", mValue[2]) + " " + mUnit;
    }

    public float getValueX() {
        return mValue[0];
    }

    public float getValueY() {
        return mValue[1];
    }

    public float getValueZ() {
        return mValue[2];
    }

    public native int setValueAccelerometer(float valueX, float valueY, float valueZ,
                                            long currentClientObjectInstance);

    @Override
    protected void sensorChanged (float value[]) {
        if (mValue[0] != value[0] || mValue[1] != value[1] || mValue[2] != value[2]) {
            if (mInitialized == false) { // first time init steps
                copy(mValueLast, value); // backup last sensor values to know the diff in next iteration
                copy(mValue, value);
                copy(mValueMin, value);
                copy(mValueMax, value);
                mInitialized = true;
            } else {
                mValue = diff(value, mValueLast); // how much changed comparing offset
                rounds(mValue); // to avoid noise

                copy(mValueLast, value); // backup last sensor values to know the diff in next iteration
            }

            // Minimum and maximum are taken over mValue, so after the first event they follow the
            // filtered changes, not raw readings.
            for (int i = 0; i < mValue.length; i++) { if (mValue[i] < mValueMin[i]) mValueMin[i] = mValue[i]; }
            for (int i = 0; i < mValue.length; i++) { if (mValue[i] > mValueMax[i]) mValueMax[i] = mValue[i]; }

            // The ready listener fires once, on the first differing event, and is then dropped.
            if (mSensorListener != null) {
                mSensorListener.onSensorsReady();
                mSensorListener = null;
            }
            updateViews();
            updateIowa();
        }
    }

    /**
     * Same throttle as the base class, but it sends all three axes through setValueAccelerometer
     * instead of switching on the sensor type.
     */
    @Override
    protected void updateIowa() {
        if (updating == true) {
            pending = true;
            return;
        } else
            updating = true;

        int res = 0;
        long currentClientObjectInstance = ((IowaApp) mContext.getApplication()).getIowa().getIowaData();
        if ((currentClientObjectInstance != 0) && (((IowaApp)mContext.getApplication()).getIowaState() != IowaApp.IowaState.UNREGISTERED))
            res = setValueAccelerometer(mValue[0], mValue[1], mValue[2], currentClientObjectInstance);

        if (res != 0)
            ((DeviceAdmin.MainActivity)mContext).alert("Failed to update value " + res, true);

        // Releases the throttle after 300 ms; a value held as pending is then sent by the base
        // class handler.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 300);
    }
}
