package com.pririza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
