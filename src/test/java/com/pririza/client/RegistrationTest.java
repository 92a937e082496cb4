/*
 * Robolectric tests of registering the client with a server over UDP or SMS, of the settings
 * dialogs, of SMS triggering and of the back and about behaviour. Each test sets up the phone,
 * launches the activity and feeds readings for pressure, temperature and light; start() then types
 * an address, presses the button and sends the accelerometer reading. Results are read as the
 * state IowaApp reports, the URI and connections of the Iowa object, the button label, toasts,
 * dialogs and the activity's preferences. pdu builds raw SMS PDUs, so receiveSms can broadcast the
 * intent the platform sends when a message arrives.
 */
package com.pririza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private DeviceAdmin.MainActivity activity;
    private IowaApp app;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        activity = Phone.launch();
        app = (IowaApp) activity.getApplication();
        sense();
    }

    /** Readings for the sensors that report before the accelerometer. */
    private static void sense() {
        // Phone.sense idles after each reading, so each one is handled before the next is sent.
        Phone.sense(Sensor.TYPE_PRESSURE, 1013.25f);
        Phone.sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
        Phone.sense(Sensor.TYPE_LIGHT, 320f);
    }

    @After
    public void tearDown() {
        SmsReceiver.removeAllListener();
    }

    /** Types the address and presses Start; the last sensor to report lets the registration go. */
    private void start(String address) {
        ((EditText) activity.findViewById(R.id.editText)).setText(address);
        // The click alone leaves the registration pending;
        // aStartLeftWaitingByADestroyedScreenDoesNotRegister depends on that.
        button().performClick();
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.81f, 0.2f);
    }

    private Button button() {
        return activity.findViewById(R.id.button);
    }

    private SharedPreferences preferences() {
        // Same file that FirmwareTest opens by name, so keys written here are the ones the
        // activity reads.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    private Dialog openMenu(int item) {
        shadowOf(activity).clickMenuItem(item);
        // The menu item opens its dialog synchronously, so the latest dialog is the one just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static String text(Dialog dialog, int field) {
        return ((EditText) dialog.findViewById(field)).getText().toString();
    }

    /** A GSM SMS-DELIVER PDU from an international number, its text packed in the 7-bit alphabet. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading plus, so from must be in international form such as +33611111111.
        String digits = from.substring(1);
        out.write(0x00); // no service centre
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes, as GSM 03.40 defines it.
        out.write(digits.length());
        out.write(0x91); // international number
        // An odd count gets an F filler nibble: the 11 digits of 33611111111 become 12, and the
        // last pair 1F is written as 0xF1.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        out.write(0x00); // protocol
        out.write(0x00); // 7-bit alphabet
        out.write(new byte[]{0x62, 0x21, (byte) 0x91, 0x21, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        // User data length in septets, which here is the number of characters, not bytes.
        out.write(text.length());
        int bits = 0;
        int pending = 0;
        for (char c : text.toCharArray()) {
            // Each character's 7 bits go in above the bits still pending; for "sp", 's' (0x73)
            // leaves 7 bits, then 'p' (0x70) shifted by 7 makes 0x3873.
            pending |= c << bits;
            // Whole bytes are written while 8 or more bits are pending; in the example 0x73 goes
            // out and 0x38 stays with 6 bits.
            for (bits += 7; bits >= 8; bits -= 8, pending >>>= 8)
                out.write(pending & 0xFF);
        }
        // Leftover bits go out as a last byte with zero high bits; the 28 bits of "spam" give 4
        // bytes.
        if (bits > 0)
            out.write(pending);
        return out.toByteArray();
    }

    private void receiveSms(String from, String text) {
        // The platform's SMS_RECEIVED broadcast carries its messages as an Object array of PDU
        // byte arrays under "pdus".
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, text)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        Phone.idle();
    }

    @Test
    public void udpStartRegistersAndStopUnregisters() {
        // With default settings a bare host gets the coap scheme and port 5683, and it is saved
        // under the UDP key.
        start("localhost");
        assertEquals("coap://localhost:5683", app.getIowa().jniGetServerUri());
        assertEquals(IowaApp.IowaState.REGISTERED, app.getIowaState());
        assertEquals("Stop", button().getText().toString());
        assertEquals("localhost", preferences().getString("saved_ip_key_udp", ""));

        // A second press, now labelled Stop, unregisters without any alert dialog.
        button().performClick();
        assertEquals(IowaApp.IowaState.UNREGISTERED, app.getIowaState());
        assertEquals("Start", button().getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithAnEmptyAddressFailsAndEndsUnregistered() {
        // An empty address makes initialisation fail with a toast, and the state falls back to
        // unregistered.
        start("");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to initialize IOWA"));
        assertEquals(IowaApp.IowaState.UNREGISTERED, app.getIowaState());
        assertEquals("Start", button().getText().toString());
    }

    @Test
    public void smsStartSendsTheRegistrationAsAnSms() {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Selection 1 is the SMS mode, as aConnectionOpenedWhileTheServerIsUdpFallsBackToSms
        // shows; idling lets the selection listener run before Start.
        Phone.idle();
        start("0612345678");
        assertEquals("coap+sms://0612345678", app.getIowa().jniGetServerUri());
        assertEquals(IowaApp.IowaState.REGISTERED, app.getIowaState());
        var sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The typed national number is expected to be sent to its international form, its leading
        // 0 replaced by +33.
        assertEquals("+33612345678", sent.getDestinationAddress());
        // The registration text names the endpoint by the Bluetooth name Phone.setUp gives,
        // followed by the objects.
        assertTrue(String.join("", sent.getParts()).startsWith("reg ep=Pixel objects=device,lock,flash,location"));
        assertEquals("0612345678", preferences().getString("saved_ip_key_sms", ""));
    }

    @Test
    public void udpSettingsMakeTheNextRegistrationUri() {
        Dialog settings = openMenu(R.id.settings_udp);
        // Before any change the dialog shows the defaults that make the coap URI on port 5683.
        assertEquals("coap", text(settings, R.id.editText_udp_scheme));
        assertEquals("5683", text(settings, R.id.editText_udp_port));
        type(settings, R.id.editText_udp_scheme, "coaps");
        type(settings, R.id.editText_udp_port, "5684");
        settings.findViewById(R.id.dialogButtonOK).performClick();

        start("localhost");
        // The saved scheme and port apply to the next registration.
        assertEquals("coaps://localhost:5684", app.getIowa().jniGetServerUri());
        assertEquals(-1, app.getIowa().jniConnectionOpen()); // no SMS connection for a coaps server
    }

    @Test
    public void smsTriggerSettingsAreCheckedAndSaved() {
        Dialog settings = openMenu(R.id.settings_sms_trigger);
        type(settings, R.id.editText_incoming_server_number, "0611");
        type(settings, R.id.editText_outgoing_server_number, "0611111111"); // incoming is its prefix: it follows
        assertEquals("0611111111", text(settings, R.id.editText_incoming_server_number));
        type(settings, R.id.editText_incoming_server_number, "0699");
        type(settings, R.id.editText_outgoing_server_number, "0611111112"); // neither is a prefix: incoming stays
        assertEquals("0699", text(settings, R.id.editText_incoming_server_number));

        // Emptying the incoming number before the failed save shows it is restored on reopening,
        // not kept.
        type(settings, R.id.editText_incoming_server_number, "");
        ((Switch) settings.findViewById(R.id.switch_trigger)).setChecked(true);
        settings.findViewById(R.id.dialogButtonOK).performClick(); // no MSISDN
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_sms_trigger)));

        settings = openMenu(R.id.settings_sms_trigger);
        // The save without an MSISDN was refused, so the switch reopens off while both numbers
        // show the last outgoing one.
        assertFalse(((Switch) settings.findViewById(R.id.switch_trigger)).isChecked());
        assertEquals("0611111112", text(settings, R.id.editText_incoming_server_number));
        assertEquals("0611111112", text(settings, R.id.editText_outgoing_server_number));
        type(settings, R.id.editText_msisdn_client, "0622222222");
        ((Switch) settings.findViewById(R.id.switch_trigger)).setChecked(true);
        // With an MSISDN the save is accepted and the switch reopens on.
        settings.findViewById(R.id.dialogButtonOK).performClick();

        settings = openMenu(R.id.settings_sms_trigger);
        assertTrue(((Switch) settings.findViewById(R.id.switch_trigger)).isChecked());
        assertEquals("0622222222", text(settings, R.id.editText_msisdn_client));
    }

    @Test
    public void inUdpModeAnSmsFromTheServerTriggersTheClient() {
        // Seeds the keys the trigger dialog saves: trigger on, incoming and outgoing the same
        // number.
        preferences().edit().putBoolean("saved_trigger_support_key", true).putString("saved_trigger_incoming_key", "0611111111")
                .putString("saved_trigger_outgoing_key", "0611111111").putString("saved_trigger_msisdn_key", "0622222222").commit();
        start("localhost");
        // In UDP mode with the trigger on, start opens an SMS connection, the first in the list.
        SMSConnection trigger = app.getIowa().mSMSConnections.get(0);

        // Forcing REGISTERING makes the effect of a trigger, a return to REGISTERED, visible.
        app.setIowaState(IowaApp.IowaState.REGISTERING);
        // A sender other than the incoming number leaves nothing waiting on the connection and the
        // state unchanged.
        receiveSms("+33699999999", "spam");
        assertEquals(0, trigger.select());
        assertEquals(IowaApp.IowaState.REGISTERING, app.getIowaState());

        // +33611111111 is the international form of the configured 0611111111, so it matches.
        receiveSms("+33611111111", "update");
        assertEquals(0, trigger.select()); // the client read it
        assertEquals(IowaApp.IowaState.REGISTERED, app.getIowaState());
    }

    @Test
    public void aConnectionOpenedWhileTheServerIsUdpFallsBackToSms() {
        // Only an outgoing number is set, which is what the SMS fallback is expected to use.
        preferences().edit().putString("saved_trigger_outgoing_key", "0611111111").commit();
        start("localhost");
        // Opening a connection while the server is UDP switches the screen to SMS mode and hides
        // the address field.
        app.getIowa().jniConnectionOpen();
        Phone.idle();
        assertEquals("SMS", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText).getVisibility());
        assertEquals(DeviceAdmin.MainActivity.ConnectionTypes.SMS, app.getIowa().getConnectionType());
    }

    @Test
    public void aScreenMadeAnewWhileRegisteredStartsUnregisteredAndRegistersAgain() {
        start("localhost");
        // The new screen starts unregistered, and only one location listener remains, so the
        // destroyed screen's listener is gone.
        activity = Phone.recreate();
        assertEquals(IowaApp.IowaState.UNREGISTERED, app.getIowaState());
        assertEquals("Start", button().getText().toString());
        assertEquals(1, shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());

        // Readings must reach the new screen again before a start can register.
        sense();
        start("localhost");
        assertEquals(IowaApp.IowaState.REGISTERED, app.getIowaState());
    }

    @Test
    public void aStartLeftWaitingByADestroyedScreenDoesNotRegister() {
        ((EditText) activity.findViewById(R.id.editText)).setText("localhost");
        button().performClick(); // the accelerometer has not reported yet
        // The start pending on the old screen is not carried over, so the readings below register
        // nothing.
        activity = Phone.recreate();
        sense();
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.81f, 0.2f);
        assertEquals(IowaApp.IowaState.UNREGISTERED, app.getIowaState());
    }

    @Test
    public void connectionFailureAlertsUnregistersAndShowsTheClosingDialog() {
        start("localhost");
        // Stands in for the native failure callback; idling lets the UI work it posts run.
        app.getIowa().jniOnConnectionFailed();
        Phone.idle();
        assertEquals("Connection to the server failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(IowaApp.IowaState.UNREGISTERED, app.getIowaState());
        assertEquals("Client stopped", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aboutDialogLinksToTheSite() {
        // The about dialog's title carries the version that SensorsTest expects as the software
        // version.
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IOWA Client 1.4.2", shadowOf(about).getTitle().toString());
        // The neutral button starts a view intent for the site.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        Intent visit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://pririza.com/", visit.getDataString());
    }

    @Test
    public void backWhileRegisteredUnregisters() {
        start("localhost");
        // Back while registered asks for confirmation; confirming unregisters but keeps the
        // screen, with the button back to Start.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(IowaApp.IowaState.UNREGISTERED, app.getIowaState());
        assertEquals("Start", button().getText().toString());
    }

    @Test
    public void backWhileNotRegisteredShowsTheClosingDialog() {
        // Back while not registered asks to quit, and confirming shows the Client stopped dialog.
        activity.onBackPressed();
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(back).getTitle().toString());
        back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Client stopped", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
