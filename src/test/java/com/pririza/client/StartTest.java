package com.pririza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        SmsReceiver.removeAllListener();
    }

    @Test
    public void launcherOpensMainScreenWithARowForEachSensor() throws Exception {
        Phone.setUp();
        DeviceAdmin.MainActivity activity = Phone.launch();

        assertEquals("Start", ((Button) activity.findViewById(R.id.button)).getText().toString());
        assertEquals("UDP", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("iowa-server.pririza.com", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        for (String title : new String[]{"Pressure", "Temperature", "Illuminance", "Lock", "Flash", "Accelerometer", "Location"})
            assertNotNull(title, Phone.row(activity, title));
    }

    @Test
    public void sensorsAreCreatedOnceTheUserAnswersThePermissionRequest() throws Exception {
        Phone.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        DeviceAdmin.MainActivity activity = Phone.launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestedPermissions.length);
        assertNull(Phone.row(activity, "Pressure"));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[6]);
        Phone.idle();
        assertNotNull(Phone.row(activity, "Pressure"));
    }

    @Test
    public void aScreenMadeAnewTwiceWhileThePermissionRequestIsOpenAsksAgain() throws Exception {
        Phone.setUp();
        Phone.launch();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        Phone.recreate();
        DeviceAdmin.MainActivity activity = Phone.recreate();
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }
}
