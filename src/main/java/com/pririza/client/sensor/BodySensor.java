/*
 * Wraps one Android SensorManager sensor of a given type, adds it to the on-screen list when the
 * device has it, and forwards changed readings to that list and to native code. start registers
 * this object as the event listener. Each event then flows from onSensorChanged into
 * sensorChanged, and on to updateViews and updateIowa. updateIowa shares updating and pending with
 * a Handler, so at most one native push happens per 300 ms, and readings that arrive meanwhile
 * fold into one later push. Subclasses override sensorChanged, getString and updateIowa to handle
 * sensors with several values.
 */
package com.pririza.client.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.IowaApp;
import com.pririza.client.SensorAdapter;
import com.pririza.client.SensorListener;

public class BodySensor implements SensorEventListener, ISensor {

    protected static final int MSG_UPDATE = 0;
    private static final String TAG = "BodySensor";

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    protected int mType;
    /**
     * True from the moment of a native push until the MSG_UPDATE delay ends.
     */
    protected boolean updating = false;
    protected boolean pending = false; // a value changed while updating, to send when the wait ends
    /**
     * Created in the constructor without a Looper argument, so it runs on the constructing
     * thread's looper.
     */
    protected Handler mHandler = null;
    protected AppCompatActivity mContext = null;
    protected SensorListener mSensorListener = null;
    protected SensorAdapter mAdapter = null;
    protected String mUnit = "";

    // Last sensor value and its observed range
    private float mValue = Float.MIN_VALUE;
    private float mValueMin = Float.MAX_VALUE;
    private float mValueMax = Float.MIN_VALUE;

    /**
     * getDefaultSensor returns null when the device lacks this type; the sensor is then left out
     * of the adapter, and start, stop and setSensorListener treat it as absent.
     */
    public BodySensor(AppCompatActivity context, int type, SensorAdapter adapter, String componentName, int componentID, String unit) {
        mContext = context;
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(type);

        mAdapter = adapter;
        mType = type;
        mUnit = unit;

        if (isSupported())
            mAdapter.add(mType, componentName, "", componentID);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Example: a push at 0 ms; readings at 100 and 200 ms only set pending; at 300 ms
                // this clears updating, and updateIowa sends the 200 ms value and opens a new 300
                // ms window.
                if (msg.what == MSG_UPDATE) {
                    // Drops any other queued MSG_UPDATE so that only one release acts at a time.
                    mHandler.removeMessages(MSG_UPDATE);
                    updating = false;
                    if (pending) {
                        pending = false;
                        updateIowa();
                    }
                }
            }
        };
    }

    protected String getString() {
        return String.format("%.2f", mValue) + " " + mUnit;
    }

    public float getValue() {
            return mValue;
    }

    @Override
    public void checkIfSensorIsReady() {
        // if sensor is not supported, onSensorsReady is called immediately. When sensor is supported,
        // onSensorsReady is called as soon as the first event read
    }

    @Override
    public boolean isSupported() {
        return (mSensor != null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "sensor accuracy changed");
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        sensorChanged(event.values);
    }

    protected void sensorChanged (float[] value) {
        // Only the first element is read; an identical reading does nothing, not even the ready
        // callback.
        if (mValue != value[0]) {
            mValue = value[0];

            // Because this is an else-if, one reading updates at most one bound.
            if (mValue < mValueMin)
                mValueMin = mValue;
            else if (mValue > mValueMax)
                mValueMax = mValue;

            // One-shot: the listener hears about the first changed reading, then is cleared.
            if (mSensorListener != null) {
                mSensorListener.onSensorsReady();
                mSensorListener = null;
            }
            updateViews();
            updateIowa();
        }
    }

    @Override
    public void setSensorListener(SensorListener listener) {
        // An unsupported sensor reports ready at once, since no event will ever arrive for it.
        if (mSensor != null)
            mSensorListener = listener;
        else
            listener.onSensorsReady();
    }

    @Override
    public void start() {
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void stop() {
        if (mSensor != null)
            mSensorManager.unregisterListener(this);
    }

    protected void updateViews() {
        if (mAdapter != null) {
            mAdapter.update(mType, getString());
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void updateIowa() {
        if (updating == true) {
            pending = true;
            return;
        } else
            updating = true;

        int res = 0;
        long currentClientObjectInstance = ((IowaApp) mContext.getApplication()).getIowa().getIowaData();
        // Pushes only when the native client handle is nonzero and the app is not UNREGISTERED;
        // otherwise res stays 0 and no alert is shown.
        if ((currentClientObjectInstance != 0) && (((IowaApp)mContext.getApplication()).getIowaState() != IowaApp.IowaState.UNREGISTERED)) {
            // Types other than these three push nothing but still open the 300 ms throttle window.
            switch (mType) {
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                res = setValueTemperature(mValue, currentClientObjectInstance);
                break;
            case Sensor.TYPE_LIGHT:
                res = setValueIlluminance(mValue, currentClientObjectInstance);
                break;
            case Sensor.TYPE_PRESSURE:
                res = setValuePressure(mValue, currentClientObjectInstance);
                break;
            }
        }

        // The cast requires the hosting activity to be DeviceAdmin.MainActivity.
        if (res != 0)
            ((DeviceAdmin.MainActivity)mContext).alert("Failed to update value " + res, true);

        mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 300);
    }

    public native int setValueTemperature(float value, long currentClientObjectInstance);

    public native int setValueIlluminance(float value, long currentClientObjectInstance);

    public native int setValuePressure(float value, long currentClientObjectInstance);
}
