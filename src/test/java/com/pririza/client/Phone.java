package com.pririza.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The phone's part, for the tests and the start example: the hardware that Robolectric's shadows
 * stand in for, set up as a phone has it, and the permissions granted as a user grants them.
 */
public final class Phone {
    private static final int[] SENSORS = {Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER};

    private static ActivityController<? extends DeviceAdmin.MainActivity> controller;

    private Phone() {
    }

    /** Sensors, camera with flash, GPS with a last fix in Paris, battery, Bluetooth name, SMS, permissions, active device admin. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int type : SENSORS)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));

        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter.getDefaultAdapter().setName("Pixel");
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            private final Binder binder = new Binder();

            @Override
            public IBinder asBinder() {
                return binder;
            }
        });
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
    }

    /** Opens the launcher activity that the manifest names, as the launcher does. */
    public static DeviceAdmin.MainActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends DeviceAdmin.MainActivity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(DeviceAdmin.MainActivity.class);
        controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller.get();
    }

    /** The launched screen destroyed and made anew, as a rotation does; the new one. */
    public static DeviceAdmin.MainActivity recreate() {
        controller.recreate();
        idle();
        return controller.get();
    }

    /** One reading of a sensor, then the time the screen takes to show it. */
    public static void sense(int type, float... values) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(System.nanoTime()).build(), sensor);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** The row with this title, scrolled into view on the main screen; null while there is none. */
    public static View rowView(DeviceAdmin.MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.listView);
        for (int position = 0; position < list.getCount(); position++) {
            if (((SensorAdapter.Item) list.getItemAtPosition(position)).mTitle.equals(title)) {
                list.setSelection(position);
                idle();
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** What the row with this title shows, as "title: text"; null while there is none. */
    public static String row(DeviceAdmin.MainActivity activity, String title) {
        View row = rowView(activity, title);
        return row == null ? null
                : ((TextView) row.findViewById(R.id.pseudo)).getText() + ": " + ((TextView) row.findViewById(R.id.text)).getText();
    }
}
