/*
 * Reports the phone's battery level and charging status to native code. It also exposes fixed
 * device facts such as manufacturer, model, serial and Bluetooth name. The constructor registers a
 * receiver for battery broadcasts; each broadcast that changes the cached level or status calls
 * updateIowa, which maps the Android status to a small code and calls setBatteryLevel. The level
 * and status getters query BatteryManager directly and overwrite the same cached fields the
 * receiver compares against. stop unregisters the receiver once and clears it.
 */
package com.pririza.client.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.IowaApp;
import com.pririza.client.SensorListener;

public class Device implements ISensor {

    private AppCompatActivity mContext = null;
    private int mType;
    private TextView mTextViewName = null;
    private int mBatteryLevel = 0;
    private int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private BroadcastReceiver mBatteryReceiver;

    /**
     * Maps the Android battery status to the codes passed to native code: charging 1, discharging
     * or not charging 0, full 2, and unknown or any other value 6. Example: BATTERY_STATUS_FULL
     * gives 2.
     */
    private int getIowaStatus(int batteryStatus) {
        switch (batteryStatus) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
            return 1;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            return 0;
        case BatteryManager.BATTERY_STATUS_FULL:
            return 2;
        case BatteryManager.BATTERY_STATUS_UNKNOWN:
        default:
            return 6;
        }
    }

    /**
     * Unlike BodySensor there is no throttle here; each changed broadcast pushes at once.
     */
    private void updateIowa() {
        int res = 0;
        long currentClientObjectInstance = ((IowaApp)mContext.getApplication()).getIowa().getIowaData();
        if ((currentClientObjectInstance != 0) && (((IowaApp)mContext.getApplication()).getIowaState() != IowaApp.IowaState.UNREGISTERED))
            res = setBatteryLevel(mBatteryLevel, getIowaStatus(mBatteryStatus), currentClientObjectInstance);

        if (res != 0)
            ((DeviceAdmin.MainActivity)mContext).alert("Failed to update value " + res, true);
    }

    public Device(AppCompatActivity context, int type, TextView textViewName) {
        mContext = context;
        mType = type;
        mTextViewName = textViewName;

        mBatteryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Missing extras default to level 0 and an unknown status.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

                // Skips broadcasts that repeat the cached pair, so only changes reach native code.
                if (level != mBatteryLevel || status != mBatteryStatus) {
                    mBatteryLevel = level;
                    mBatteryStatus = status;

                    updateIowa();
                }
            }
        };
        // Registered on the activity context, so the same activity has to unregister it, which
        // stop does.
        context.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public native int setBatteryLevel(int level, int status, long currentClientObjectInstance);

    @Override
    public void checkIfSensorIsReady() {
    }

    public int getBatteryLevel() {
        BatteryManager bm = (BatteryManager)mContext.getSystemService(Context.BATTERY_SERVICE);
        // Also overwrites the cached level, so a following broadcast with this same level triggers
        // no push.
        mBatteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return mBatteryLevel;
    }

    public int getBatteryStatus() {
        BatteryManager bm = (BatteryManager)mContext.getSystemService(Context.BATTERY_SERVICE);
        mBatteryStatus = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        // Caches the raw Android status but returns the mapped code from getIowaStatus.
        return getIowaStatus(mBatteryStatus);
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getPhoneName() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Falls back to "Android" when the device has no Bluetooth adapter.
        return bluetoothAdapter != null ? bluetoothAdapter.getName() : "Android";
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public String getSoftwareVersion() {
        return "1.4.2";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setSensorListener(SensorListener listener) {
        // Reports ready at once, since there is nothing to wait for.
        listener.onSensorsReady();
    }

    @Override
    public void start() {
        mTextViewName.setText(getPhoneName());
    }

    @Override
    public void stop() {
        // A screen destroyed before it made its own sensors stops these a second time.
        if (mBatteryReceiver != null)
            mContext.unregisterReceiver(mBatteryReceiver);
        // Clearing the field makes a repeated stop skip the unregister call.
        mBatteryReceiver = null;
    }
}
