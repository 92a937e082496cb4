package com.pririza.client;

import android.hardware.Sensor;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, on a phone with the usual hardware, and prints what the
 * main screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        DeviceAdmin.MainActivity activity = Phone.launch();
        Phone.sense(Sensor.TYPE_PRESSURE, 1013.25f);
        Phone.sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
        Phone.sense(Sensor.TYPE_LIGHT, 320f);
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.81f, 0.2f);

        System.out.println("Button: " + ((Button) activity.findViewById(R.id.button)).getText());
        System.out.println("Connection: " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem()
                + " " + ((TextView) activity.findViewById(R.id.editText)).getText());
        System.out.println("Client name: " + ((TextView) activity.findViewById(R.id.textview_clientname)).getText());
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("Row: " + Phone.row(activity, ((SensorAdapter.Item) list.getItemAtPosition(i)).mTitle));
    }
}
