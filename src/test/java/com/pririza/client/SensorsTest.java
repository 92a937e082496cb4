/*
 * Robolectric tests that each sensor and control the activity lists both shows on screen and
 * reaches the client through the Iowa object's getters and setters. Phone.setUp provides the
 * hardware before each test, and each test calls launch itself, so it can first change the phone:
 * GPS off, admin removed, other build facts. Readings are sent with Phone.sense, and rows are read
 * with Phone.row, which scrolls a row into view first.
 */
package com.pririza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private DeviceAdmin.MainActivity activity;
    private Iowa iowa;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        SmsReceiver.removeAllListener();
    }

    /**
     * Kept out of setUp so a test can change the phone before the activity starts.
     */
    private void launch() throws Exception {
        activity = Phone.launch();
        iowa = ((IowaApp) activity.getApplication()).getIowa();
    }

    @Test
    public void pressureTemperatureAndIlluminanceShowWithTheirUnitAndReachTheClient() throws Exception {
        launch();
        // Readings are expected on screen with two decimals and their unit: 21.5 shows as 21.50
        // Cel.
        Phone.sense(Sensor.TYPE_PRESSURE, 1013.25f);
        Phone.sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
        Phone.sense(Sensor.TYPE_LIGHT, 320f);

        assertEquals("Pressure: 1013.25 hPa", Phone.row(activity, "Pressure"));
        assertEquals("Temperature: 21.50 Cel", Phone.row(activity, "Temperature"));
        assertEquals("Illuminance: 320.00 lux", Phone.row(activity, "Illuminance"));
        assertEquals(1013.25f, iowa.jniGetPressure(), 0f);
        assertEquals(21.5f, iowa.jniGetTemperature(), 0f);
        assertEquals(320f, iowa.jniGetIlluminance(), 0f);
        assertTrue(iowa.jniHasPressure() && iowa.jniHasTemperature() && iowa.jniHasIlluminance());
        // Phone.setUp adds no distance sensor, so the client reports none.
        assertFalse(iowa.jniHasDistance());
    }

    @Test
    public void accelerometerShowsTheFirstReadingThenTheChangeWithoutNoise() throws Exception {
        launch();
        // The first reading is shown as it is, rounded to one decimal: 9.81 shows as 9.8.
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.81f, 0.2f);
        assertEquals("Accelerometer: X=0.1 m/s² ; Y=9.8 m/s² ; Z=0.2 m/s²", Phone.row(activity, "Accelerometer"));

        // From then on the change from the first reading is shown, as a magnitude: Y goes from
        // 9.81 to 9.31 and shows 0.5, Z from 0.2 to 2.2 and shows 2.0.
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 0.12f, 9.31f, 2.2f);
        assertEquals("Accelerometer: X=0.0 m/s² ; Y=0.5 m/s² ; Z=2.0 m/s²", Phone.row(activity, "Accelerometer"));
        // X moved by only 0.02 and reaches the client as exactly 0, so a change that small is
        // dropped.
        assertEquals(0f, iowa.jniGetAccelerometerX(), 0f);
        assertEquals(0.5f, iowa.jniGetAccelerometerY(), 1e-5f);
        assertEquals(2f, iowa.jniGetAccelerometerZ(), 1e-5f);
    }

    @Test
    public void locationShowsTheLastFixAndItsLocality() throws Exception {
        launch();
        // The fix is the last network location set by Phone.setUp; the locality comes from
        // PhoneGeocoder.
        assertEquals("Location: Latitude: 48.8566\nLongitude: 2.3522\nParis", Phone.row(activity, "Location"));
        assertEquals("48.8566", iowa.jniGetLocationLatitude());
        assertEquals("2.3522", iowa.jniGetLocationLongitude());
        assertTrue(iowa.jniHasLocation());
    }

    @Test
    public void withGpsOffTheAppAlertsAndShowsNoLocation() throws Exception {
        // Turned off before launch, so the activity finds no GPS while starting.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertTrue(ShadowToast.showedToast("GPS location could not be found."));
        // Null means no Location row was added at all.
        assertNull(Phone.row(activity, "Location"));
    }

    @Test
    public void flashSwitchAndTheClientTurnTheTorchOnAndOff() throws Exception {
        launch();
        CameraManager camera = activity.getSystemService(CameraManager.class);
        View row = Phone.rowView(activity, "Flash");
        ((Switch) row.findViewById(DeviceAdmin.MainActivity.TYPE_OBJECT_FLASH)).performClick();
        // Idling lets the torch change from the switch reach the camera and the row.
        Phone.idle();
        assertTrue(shadowOf(camera).getTorchMode("0"));
        assertTrue(iowa.jniGetLightControlPower());
        assertEquals("Flash: On", Phone.row(activity, "Flash"));

        // Switching off from the client side reaches the torch and the row as well.
        iowa.jniSetFlashPower(false);
        Phone.idle();
        assertFalse(shadowOf(camera).getTorchMode("0"));
        assertFalse(iowa.jniGetLightControlPower());
        assertEquals("Flash: Off", Phone.row(activity, "Flash"));
    }

    @Test
    public void lockSwitchAndTheClientLockTheScreenThroughDeviceAdmin() throws Exception {
        launch();
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // Phone.setUp made DeviceAdmin an active admin, so the client reports the lock as
        // available.
        assertTrue(iowa.jniHasLock());
        ((Switch) Phone.rowView(activity, "Lock").findViewById(DeviceAdmin.MainActivity.TYPE_OBJECT_LOCK)).performClick();
        // The shadowed lockNow leaves the keyguard locked, which stands for the screen being
        // locked.
        assertTrue(keyguard.isKeyguardLocked());

        // Unlocked again so the client's lock call is seen on its own.
        shadowOf(keyguard).setKeyguardLocked(false);
        iowa.jniLock();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void withoutDeviceAdminLockAsksForItAndDoesNotLock() throws Exception {
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), DeviceAdmin.class);
        // Removed before launch, so Lock.start asks for activation while the activity starts.
        RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
        launch();
        // The activation request names the DeviceAdmin component in its extra.
        assertEquals(admin, shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(iowa.jniHasLock());
        // Without admin the client's lock call leaves the keyguard unlocked.
        iowa.jniLock();
        assertFalse(activity.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void lampButtonTurnsItOnAndOffAndSlidersSetItsColour() throws Exception {
        launch();
        View lamp = activity.findViewById(R.id.layout_light);
        Button button = activity.findViewById(R.id.button_light);
        assertEquals(View.VISIBLE, lamp.getVisibility());

        button.performClick();
        // Colours are ARGB: the lamp turns on opaque with red 0 and green and blue at 255.
        assertEquals(0xFF00FFFF, ((ColorDrawable) lamp.getBackground()).getColor());
        assertEquals("Turn off", button.getText().toString());

        SeekBar red = activity.findViewById(R.id.seekBar_red);
        red.setProgress(128);
        shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
        // Red at 128 becomes 0x80 in the colour once the slider is released.
        assertEquals(0xFF80FFFF, ((ColorDrawable) lamp.getBackground()).getColor());

        button.performClick();
        // Off is fully transparent black, whatever the sliders hold.
        assertEquals(0x00000000, ((ColorDrawable) lamp.getBackground()).getColor());
        assertEquals("Turn on", button.getText().toString());

        SeekBar green = activity.findViewById(R.id.seekBar_green);
        green.setProgress(0);
        shadowOf(green).getOnSeekBarChangeListener().onStopTrackingTouch(green);
        // A slider moved while the lamp is off changes nothing shown yet.
        assertEquals(0x00000000, ((ColorDrawable) lamp.getBackground()).getColor()); // off stays dark
        button.performClick();
        // Turning on again applies both slider values: red 0x80, green 0, blue 0xFF.
        assertEquals(0xFF8000FF, ((ColorDrawable) lamp.getBackground()).getColor());
    }

    @Test
    public void deviceFactsAndBatteryAsTheClientReadsThem() throws Exception {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        launch();
        assertEquals("Pixel", ((TextView) activity.findViewById(R.id.textview_clientname)).getText().toString());
        assertEquals("Pixel", iowa.jniGetName());
        assertEquals("Google", iowa.jniGetManufacturer());
        assertEquals("Pixel 8", iowa.jniGetModel());
        assertEquals("unknown", iowa.jniGetSerialNumber()); // Build.SERIAL, as Android 8 and later give it to apps
        assertEquals("1.4.2", iowa.jniGetSoftwareVersion());
        // The capacity of 80 set by Phone.setUp.
        assertEquals(80, iowa.jniGetBatteryLevel());

        BatteryManager battery = activity.getSystemService(BatteryManager.class);
        // Each pair is a platform battery status and the code the client is expected to report for
        // it.
        int[][] statuses = {{BatteryManager.BATTERY_STATUS_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_FULL, 2},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0}, {BatteryManager.BATTERY_STATUS_UNKNOWN, 6}};
        for (int[] status : statuses) {
            // Changed without relaunching, so the client reads the status anew on each call.
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, status[0]);
            assertEquals(status[1], iowa.jniGetBatteryStatus());
        }
    }
}
