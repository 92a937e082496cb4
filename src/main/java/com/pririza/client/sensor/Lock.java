/*
 * Locks the screen through the device policy service and adds a row for itself to the sensor
 * adapter when built. Whether it can work is asked of the service on each call, by checking that
 * the DeviceAdmin component is an active admin. A listener set before activation is stored and
 * told it is ready only when checkIfSensorIsReady runs; it is then dropped.
 */
package com.pririza.client.sensor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.SensorAdapter;
import com.pririza.client.SensorListener;

/**
 * Locks the screen through device admin. Until DeviceAdmin is an active admin, start() asks the
 * user to activate it; the answer comes back through MainActivity.onActivityResult.
 */
public class Lock implements ISensor {

    /**
     * Request code sent with the activation intent, so the returned result can be told apart from
     * other requests.
     */
    private static final int REQUEST_ENABLE_ADMIN = 1001;

    private AppCompatActivity mContext = null;
    private int mType;
    private DevicePolicyManager mPolicyManager;
    private ComponentName mAdmin;
    private SensorListener mSensorListener = null;
    protected SensorAdapter mAdapter = null;

    public Lock(AppCompatActivity context, int type, SensorAdapter adapter, String componentName, int componentID) {
        mContext = context;
        mType = type;
        mAdapter = adapter;
        mPolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mContext, DeviceAdmin.class);

        // The row is added whether or not admin is active yet.
        mAdapter.add(mType, componentName, "", componentID, true, false);
    }

    @Override
    public void checkIfSensorIsReady() {
        // The activation request has been answered, whatever the user chose.
        if (mSensorListener != null) {
            mSensorListener.onSensorsReady();
            // Cleared so a stored listener is told at most once; later calls do nothing until
            // setSensorListener stores another.
            mSensorListener = null;
        }
    }

    @Override
    public boolean isSupported() {
        // Not cached, so an activation granted after construction counts on the next call.
        return mPolicyManager.isAdminActive(mAdmin);
    }

    public void lock() {
        // Guarded because lockNow throws SecurityException when the caller is not an active admin.
        if (isSupported())
            mPolicyManager.lockNow();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setSensorListener(SensorListener listener) {
        if (isSupported())
            listener.onSensorsReady();
        else
            mSensorListener = listener;
    }

    @Override
    public void start() {
        if (!isSupported()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdmin);
            mContext.startActivityForResult(intent, REQUEST_ENABLE_ADMIN);
        }
    }

    @Override
    public void stop() {
    }
}
