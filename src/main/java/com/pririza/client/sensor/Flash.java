/*
 * Controls the camera torch, shows its on/off state in the sensor list and reports it to native
 * code. On API level M and later it calls CameraManager.setTorchMode on the first camera id and
 * listens for torch changes made outside the app. On older levels it opens the legacy Camera in
 * torch mode with a running preview. Every state change, whether from turnOnFlash, turnOffFlash or
 * the callback, goes through notifyTorchIsOnOff, which stores isTorchOn and then updates the view
 * and native code.
 */
package com.pririza.client.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.IowaApp;
import com.pririza.client.R;
import com.pririza.client.SensorAdapter;
import com.pririza.client.SensorListener;

public class Flash implements ISensor {

    private static final String TAG = "Flash";
    private AppCompatActivity mContext = null;
    private int mType;
    /**
     * Used only below API level M; turnOnFlash sets it and turnOffFlash releases it.
     */
    private Camera mCam;
    private CameraManager mCameraManager;
    /**
     * The first id from getCameraIdList; it stays null if listing the cameras fails.
     */
    private String mCameraId;
    private boolean isTorchOn = false;
    private CameraManager.TorchCallback mTorchCallback;
    protected SensorAdapter mAdapter = null;

    private String getString() {
        return isTorchOn ? mContext.getString(R.string.flashOn) : mContext.getString(R.string.flashOff);
    }

    /**
     * The single path for state changes, so the list and native code always see the same value as
     * isTorchOn.
     */
    private void notifyTorchIsOnOff(boolean isOn) {
        isTorchOn = isOn;
        updateViews();
        updateIowa();
    }

    private void updateIowa() {
        int res = 0;
        long currentClientObjectInstance = ((IowaApp)mContext.getApplication()).getIowa().getIowaData();
        if ((currentClientObjectInstance != 0) && (((IowaApp)mContext.getApplication()).getIowaState() != IowaApp.IowaState.UNREGISTERED))
            res = setValueFlash(isTorchOn, currentClientObjectInstance);

        if (res != 0)
            ((DeviceAdmin.MainActivity)mContext).alert("Failed to update value " + res, true);
    }

    private void updateViews() {
        // Posted with runOnUiThread so the adapter is touched only on the UI thread, whichever
        // thread calls this.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.update(mType, getString(), isTorchOn);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public native int setValueFlash(boolean valueFlash, long currentClientObjectInstance);

    public Flash(AppCompatActivity context, int type, SensorAdapter adapter, String componentName, int componentID) {
        mContext = context;
        mType = type;
        mAdapter = adapter;
        mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This handler only does default message handling; it exists to give the torch
            // callback a looper to run on.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

            // keep the torch state in sync when it is switched from outside the app
            mTorchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);

                    // Acts only when the reported state differs from isTorchOn, so a change this
                    // class has already recorded is not reported twice.
                    if (isTorchOn && !enabled)
                        notifyTorchIsOnOff(false);
                    else
                    if (!isTorchOn && enabled)
                        notifyTorchIsOnOff(true);
                }
            };

            mCameraManager.registerTorchCallback(mTorchCallback, handler);
        }

        // Uses the six-argument add of SensorAdapter, unlike BodySensor, and only when the device
        // has a camera flash.
        if (isSupported())
            mAdapter.add(mType, componentName, "", componentID, true, false);
    }

    @Override
    public void checkIfSensorIsReady() {

    }

    public boolean getPower() {
        return isTorchOn;
    }

    @Override
    public boolean isSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setSensorListener(SensorListener  listener) {
        listener.onSensorsReady();
    }

    @Override
    public void start() {
        // Refreshes the list row with the current torch state.
        updateViews();

        if (isTorchOn)
            turnOnFlash();
    }

    @Override
    public void stop() {
        if (isTorchOn)
            turnOffFlash();
        // Null below API level M, where no callback was registered.
        if (mTorchCallback != null)
            mCameraManager.unregisterTorchCallback(mTorchCallback);
    }

    public void turnOffFlash() {
        // The guard makes repeated calls do nothing while the torch is already off.
        if (isTorchOn) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mCameraManager.setTorchMode(mCameraId, false);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // Pairs with Camera.open in turnOnFlash; the camera is opened again on the next
                // turn-on.
                mCam.stopPreview();
                mCam.release();
            }

            notifyTorchIsOnOff(false);
        }
    }

    public void turnOnFlash() {
        if (!isTorchOn) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mCameraManager.setTorchMode(mCameraId, true);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // On the legacy API, torch mode needs an open camera with a running preview, which
                // turnOffFlash stops and releases.
                mCam = Camera.open();
                Camera.Parameters p = mCam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCam.setParameters(p);
                mCam.startPreview();
            }

            notifyTorchIsOnOff(true);
        }
    }
}
