package com.pririza.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pririza.client.sensor.Accelerometer;
import com.pririza.client.sensor.BodySensor;
import com.pririza.client.sensor.Device;
import com.pririza.client.sensor.FirmwareUpdate;
import com.pririza.client.sensor.Flash;
import com.pririza.client.sensor.ISensor;
import com.pririza.client.sensor.Light;
import com.pririza.client.sensor.Location;
import com.pririza.client.sensor.Lock;

/**
 * Only a container for MainActivity here; the receiver adds no behaviour of its own. MainActivity
 * is a static nested class, so it holds no reference to a receiver instance.
 */
public class DeviceAdmin extends DeviceAdminReceiver
{

    /**
     * Screen that configures and starts the IOWA client. Client state (started flag, registration
     * state, sensors) lives in IowaApp, so it outlives this activity and is shared with it through
     * getApplication().
     */
    public static class MainActivity extends AppCompatActivity
    {
        //Constants
        private static final String TAG = "MainActivity";
        private static final String PRIRIZA_SERVER_URI ="iowa-server.pririza.com";
        private static final String DEFAULT_UDP_PORT="5683";
        private static final String DEFAULT_UDP_SCHEME="coap";
        /**
         * Only request code handled in onRequestPermissionsResult; the request asks for six
         * permissions.
         */
        private static final int MY_PERMISSIONS_REQUEST = 123;
        /**
         * Sensors and objects share one key space in addSensor and in the sensor list view ids, so
         * these values must stay distinct from the Sensor.TYPE_* constants used as keys there.
         */
        public static final int TYPE_OBJECT_LAMP = 1000;
        public static final int TYPE_OBJECT_LOCK = 1001;
        public static final int TYPE_OBJECT_FLASH = 1002;
        public static final int TYPE_OBJECT_DEVICE = 1003;
        public static final int TYPE_OBJECT_FIRMWARE_UPDATE = 1004;
        public static final int TYPE_OBJECT_LOCATION = 1005;

        //Define Native Interface
        static
        {
            // Runs once when the class is first loaded, before any jni* call can happen. If the
            // library is missing, class initialization fails and the activity cannot start.
            System.loadLibrary("iowaclient");
        }

        //Member Variables
        private SensorAdapter mAdapter = null;
        private ListView mListView;
        /**
         * Set when the user starts registration and cleared when the user stops it, so only an
         * unregistration the user did not ask for ends in the blocking timer dialog.
         */
        private boolean mNeedTimerDialog = false;//true if need to display timer dialog when unregistering occurs
        private ConnectionTypes mConnectionType = ConnectionTypes.UDP;
        private Context mContext = null;
        /**
         * Set by fallbackToSMS and cleared only in onUnregistered. While true, the SMS URI uses
         * the saved outgoing number and the address field is hidden.
         */
        private boolean mSMSTriggering = false;

        public enum ConnectionTypes
        {
            UDP,
            SMS
        }

        //Display about menu when user click on "About" from options menu
        private void about()
        {
            // The Material alert theme exists only from Lollipop on; older devices get the default
            // dialog theme.
            final AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name) + " 1.4.2");
            builder.setMessage(R.string.about_msg);
            builder.setNeutralButton(R.string.visitus, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                    visitUs();
                }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                    //Nothing to do
                }
            });
            builder.setIcon(R.mipmap.logoioterop);
            builder.show();
        }

        //Instantiate IOWA sensors
        private void addSensors()
        {
            // Each sensor is registered under the same type value it is constructed with. The
            // adapter uses that value to find the item, and the check listener below switches on
            // it.
            ISensor pressure = new BodySensor(this, Sensor.TYPE_PRESSURE, mAdapter, getString(R.string.pressure), R.drawable.pressure, "hPa");
            ((IowaApp) this.getApplication()).getIowa().addSensor(Sensor.TYPE_PRESSURE, pressure);

            ISensor temperature = new BodySensor(this, Sensor.TYPE_AMBIENT_TEMPERATURE, mAdapter, getString(R.string.temperature), R.drawable.temperature, "Cel");
            ((IowaApp) this.getApplication()).getIowa().addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE, temperature);

            ISensor light = new BodySensor(this, Sensor.TYPE_LIGHT, mAdapter, getString(R.string.illuminance), R.drawable.light, "lux");
            ((IowaApp) this.getApplication()).getIowa().addSensor(Sensor.TYPE_LIGHT, light);

            ISensor lock = new Lock(this, TYPE_OBJECT_LOCK, mAdapter, getString(R.string.lock), R.drawable.lock);
            ((IowaApp) this.getApplication()).getIowa().addSensor(TYPE_OBJECT_LOCK, lock);

            ISensor flash = new Flash(this,TYPE_OBJECT_FLASH,mAdapter, getString(R.string.flash), R.drawable.flash);
            ((IowaApp) this.getApplication()).getIowa().addSensor(TYPE_OBJECT_FLASH, flash);

            ISensor accelerometer = new Accelerometer(this,Sensor.TYPE_ACCELEROMETER,mAdapter,getString(R.string.accelerometer),R.drawable.accelerometer,"m/s\u00b2");
            ((IowaApp) this.getApplication()).getIowa().addSensor(Sensor.TYPE_ACCELEROMETER, accelerometer);

            ISensor device = new Device(this,TYPE_OBJECT_DEVICE,(TextView)findViewById(R.id.textview_clientname));
            ((IowaApp) this.getApplication()).getIowa().addSensor(TYPE_OBJECT_DEVICE, device);

            FirmwareUpdate firmware_update = new FirmwareUpdate(this);
            ((IowaApp) this.getApplication()).getIowa().addSensor(TYPE_OBJECT_FIRMWARE_UPDATE, firmware_update);

            ISensor location = new Location(this,TYPE_OBJECT_LOCATION,mAdapter, getString(R.string.location), R.drawable.location);
            ((IowaApp) this.getApplication()).getIowa().addSensor(TYPE_OBJECT_LOCATION, location);

            ISensor lamp = new Light(this, (Button) findViewById(R.id.button_light), (LinearLayout) findViewById(R.id.layout_light),
                    (SeekBar) findViewById(R.id.seekBar_red), (SeekBar) findViewById(R.id.seekBar_green), (SeekBar) findViewById(R.id.seekBar_blue));
            ((IowaApp) this.getApplication()).getIowa().addSensor(TYPE_OBJECT_LAMP, lamp);

            // Row switches carry the sensor type as their view id. Checking Lock triggers a lock,
            // and unchecking it does nothing. Flash forwards both states.
            mAdapter.setListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.d(TAG,"onCheckedChanged : "+isChecked);
                    mAdapter.getItemFromType(buttonView.getId());

                    switch (buttonView.getId())
                    {
                        case TYPE_OBJECT_LOCK:
                            if( isChecked )
                            {
                                ((IowaApp) MainActivity.this.getApplication()).getIowa().jniLock();
                            }
                            break;

                        case TYPE_OBJECT_FLASH:
                            ((IowaApp) MainActivity.this.getApplication()).getIowa().jniSetFlashPower(isChecked);
                            break;

                        default:
                            break;
                    }
                }
            });

            // Sensors start only after the listener is set, so a switch change made during start
            // is already routed. Null entries in the list are skipped.
            for (ISensor s : ((IowaApp) this.getApplication()).getIowa().getSensors())
            {
                if (s != null)
                    s.start();
            }

            //check update
            // The version check runs after all sensors have started. The dialog is posted to the
            // UI thread, so it may appear after onCreate returns.
            firmware_update.compareVersion();
            if(firmware_update.isUpdateAvailable())
            {
                updateDialog();
            }
        }

        //Ask for needed permission
        private void askPermissionToAddSensors()
        {
            // If any one of the six permissions is missing, all six are requested again.
            // addSensors then runs from onRequestPermissionsResult, whatever the user granted.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.BODY_SENSORS)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.SEND_SMS)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECEIVE_SMS)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)
            {
                // Request the missing permissions; the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.BODY_SENSORS
                                , android.Manifest.permission.ACCESS_FINE_LOCATION
                                , android.Manifest.permission.RECEIVE_SMS
                                , android.Manifest.permission.READ_SMS
                                , android.Manifest.permission.SEND_SMS
                                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST);
            } else
            {
                // Permission has already been granted
                addSensors();
            }
        }

        private void disableUserInteraction()
        {
            Spinner spinner = (Spinner) findViewById( R.id.spinner);
            EditText text = (EditText) findViewById( R.id.editText );
            spinner.setEnabled(false);
            text.setEnabled(false);
        }

        private void enableUserInteraction()
        {
            Spinner spinner = (Spinner) findViewById( R.id.spinner);
            EditText text = (EditText) findViewById( R.id.editText );
            spinner.setEnabled(true);
            text.setEnabled(true);
        }

        //End activity
        private void exit()
        {
            this.finish();
            // finish alone would leave the process, and the native client loaded into it, running.
            // System.exit ends both.
            System.exit(0);
        }

        /**
         * All trigger values default to "" or false until settingsSmsTrigger saves them.
         */
        private String getTriggerIncoming()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = "";
            String restoredText = sharedPref.getString(getString(R.string.saved_trigger_incoming_key), defaultString );
            return restoredText;
        }

        private String getTriggerMsisdn()
        {

            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = "";
            String restoredText = sharedPref.getString(getString(R.string.saved_trigger_msisdn_key), defaultString );
            return restoredText;
        }

        private String getTriggerOutgoing()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = "";
            String restoredText = sharedPref.getString(getString(R.string.saved_trigger_outgoing_key), defaultString );
            return restoredText;
        }

        private boolean getTriggerSupport()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            boolean defaultValue = false;
            boolean restoredValue = sharedPref.getBoolean(getString(R.string.saved_trigger_support_key), defaultValue );
            return restoredValue;
        }

        private String getUdpPort()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = DEFAULT_UDP_PORT;
            String restoredPort = sharedPref.getString(getString(R.string.saved_ip_key_udp_port), defaultString );
            return restoredPort;
        }

        private String getUdpScheme()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = DEFAULT_UDP_SCHEME;
            String restoredScheme = sharedPref.getString(getString(R.string.saved_ip_key_udp_scheme), defaultString );
            return restoredScheme;
        }

        private String getUriSms()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = "";
            String restoredText = sharedPref.getString(getString(R.string.saved_ip_key_sms), defaultString );
            return restoredText;
        }

        /**
         * An empty saved value falls back to the default server host, so the UDP field is never
         * restored blank.
         */
        private String getUriUdp()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = "";
            String restoredText = sharedPref.getString(getString(R.string.saved_ip_key_udp), defaultString );

            //If empty then we put default value
            if( restoredText.isEmpty() )
            {
                restoredText = PRIRIZA_SERVER_URI;
            }
            return restoredText;
        }

        private void hideKeyboard()
        {
            // Check if no view has focus:
            View view = this.getCurrentFocus();
            // Without a focused view there is no window token to hide the keyboard from.
            if (view != null)
            {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE );
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        private void registerIowa()
        {
            EditText editText = (EditText) findViewById( R.id.editText );
            String serverUri = "";
            switch (mConnectionType)
            {
                case UDP:
                    //Construct UDP Uri : [scheme]://[url]:[port]
                    serverUri = getUdpScheme() + "://" + editText.getText().toString() + ":" + getUdpPort();
                    // The trigger's incoming number is registered only in UDP mode and only when
                    // trigger support is enabled.
                    if( getTriggerSupport() )
                    {
                        ((IowaApp) this.getApplication()).getIowa().addSMSTriggerUpdate(getTriggerIncoming());
                    }
                    break;

                case SMS:
                    //Construct SMS Uri : coap+sms://[phone_number]
                    serverUri = "coap+sms://" + ((mSMSTriggering) ? (getTriggerOutgoing()):(editText.getText().toString()));
                    break;
            }

            //Save Uri
            saveIP(editText.getText().toString());

            //Init IOWA
            ((IowaApp) this.getApplication()).getIowa().setConnectionType(mConnectionType);
            ((IowaApp) this.getApplication()).getIowa().setServerMSISDN(getTriggerOutgoing());
            ((IowaApp) this.getApplication()).getIowa().setPhoneNumber(getTriggerMsisdn());
            ((IowaApp) this.getApplication()).getIowa().setServerIncomingURI(getTriggerIncoming());
            ((IowaApp) this.getApplication()).getIowa().setServerUri(serverUri);

            if (!((IowaApp) this.getApplication()).isIowaStarted())
            {
                ((IowaApp) this.getApplication()).getIowa().init();
                ((IowaApp) this.getApplication()).setIowaStarted(true);
            }

            // Registers with the URI read back through jniGetServerUri rather than the local
            // serverUri string.
            int error = ((IowaApp) this.getApplication()).getIowa().register(((IowaApp) this.getApplication()).getIowa().jniGetServerUri(), ((IowaApp) this.getApplication()).getIowa().getIowaData(), getTriggerSupport());

            // Output IOWA initialization result
            Log.d(TAG, "Registering IOWA with error code = " + error);
            // Any nonzero code is shown and, because stop is true, leads to unregistering.
            if (error != 0)
            {
                alert("Failed to initialize IOWA (" + error + ").", true);
            }
        }

        /**
         * One-shot listener: it removes itself after registering, so later readiness signals do
         * not register a second time.
         */
        private void registerIowaOnSensorsReady()
        {
            ((IowaApp) this.getApplication()).getIowa().setIowaSensorsListener(new SensorListener() {
                @Override
                public void onSensorsReady()
                {
                    registerIowa();
                    ((IowaApp) MainActivity.this.getApplication()).getIowa().setIowaSensorsListener(null);
                }
            });
        }

        //Restore previous IP address if any
        private void restoreIP()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );

            String restoredText = "";
            switch (mConnectionType)
            {
                case UDP:
                    restoredText = getUriUdp();
                    break;
                case SMS:
                    restoredText = getUriSms();
                    break;
            }

            EditText editText = (EditText) findViewById( R.id.editText );
            editText.setText(restoredText);
        }

        //Save IP address
        private void saveIP(String providedUri)
        {
            // Each connection type keeps its own saved address. keyId 0 is never written, because
            // the default case returns first.
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            int keyId = 0;

            switch( mConnectionType )
            {
                case UDP:
                    keyId = R.string.saved_ip_key_udp;
                    break;

                case SMS:
                    keyId = R.string.saved_ip_key_sms;
                    break;

                default:
                    return;
            }

            editor.putString(getString(keyId), providedUri);
            // commit writes synchronously, so the value is stored before the caller reads it back.
            editor.commit();
        }

        private void saveTriggerIncoming(String value)
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.saved_trigger_incoming_key), value);
            editor.commit();
        }

        private void saveTriggerMsisdn(String value)
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.saved_trigger_msisdn_key), value);
            editor.commit();
        }

        private void saveTriggerOutgoing(String value)
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.saved_trigger_outgoing_key), value);
            editor.commit();
        }

        private void saveTriggerSupport(boolean value)
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.saved_trigger_support_key), value);
            editor.commit();
        }

        private void saveUdpPort(String providedPort)
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.saved_ip_key_udp_port), providedPort);
            editor.commit();
        }

        private void saveUdpScheme(String providedScheme)
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.saved_ip_key_udp_scheme), providedScheme);
            editor.commit();
        }

        /* Menu SMS TRIGGER & Callbacks */
        private void settingsSmsTrigger()
        {
            final Dialog dialog = new Dialog(mContext);
            dialog.setContentView(R.layout.menu_sms_trigger);

            Switch switch_trigger = (Switch)dialog.findViewById(R.id.switch_trigger);
            boolean enabled = getTriggerSupport();
            switch_trigger.setChecked(enabled);

            final EditText editText_incoming_server_number = (EditText)dialog.findViewById(R.id.editText_incoming_server_number);
            editText_incoming_server_number.setText(getTriggerIncoming());

            final EditText editText_outgoing_server_number = (EditText)dialog.findViewById(R.id.editText_outgoing_server_number);
            editText_outgoing_server_number.setText(getTriggerOutgoing());
            // Mirrors the outgoing number into the incoming one while either is a prefix of the
            // other. For example, with incoming "123", typing outgoing "1234" sets incoming to
            // "1234", while incoming "999" is left alone. An empty incoming always follows, since
            // every string starts with "".
            editText_outgoing_server_number.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Keep incoming number in sync while it still matches the outgoing one
                    if( s.toString().startsWith(editText_incoming_server_number.getText().toString()) || editText_incoming_server_number.getText().toString().startsWith(s.toString()))
                        editText_incoming_server_number.setText(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            final EditText editText_msisdn_client = (EditText)dialog.findViewById(R.id.editText_msisdn_client);
            editText_msisdn_client.setText(getTriggerMsisdn());

            Button btnOK = (Button)dialog.findViewById(R.id.dialogButtonOK);
            // if button is clicked, close the custom dialog
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean sms_trigger = switch_trigger.isChecked();
                    String incoming_server_number = editText_incoming_server_number.getText().toString();
                    String outgoing_server_number = editText_outgoing_server_number.getText().toString();
                    String msisdn_client = editText_msisdn_client.getText().toString();

                    // Triggering needs both the client number and the outgoing number. Otherwise
                    // it is switched off, but the other fields are still saved.
                    if( sms_trigger && (msisdn_client.isEmpty() || outgoing_server_number.isEmpty()) )
                    {
                        alert( getString(R.string.alert_sms_trigger) , false);
                        sms_trigger = false;
                    }

                    // An empty incoming number defaults to the outgoing one.
                    incoming_server_number = incoming_server_number.isEmpty() ? outgoing_server_number : incoming_server_number;

                    Toast.makeText(mContext, "Trigger Support: "+sms_trigger+", msisdn: "+msisdn_client+", incoming: "+incoming_server_number+", outgoing: "+outgoing_server_number, Toast.LENGTH_LONG).show();
                    saveTriggerSupport( sms_trigger );
                    saveTriggerIncoming( incoming_server_number );
                    saveTriggerOutgoing( outgoing_server_number );
                    saveTriggerMsisdn( msisdn_client );
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        /* Menu UDP & Callbacks */
        private void settingsUdpPort()
        {
            final Dialog dialog = new Dialog(mContext);
            dialog.setContentView(R.layout.menu_udp_component);

            final EditText editText_udp_port = (EditText)dialog.findViewById(R.id.editText_udp_port);
            editText_udp_port.setText(getUdpPort());

            final EditText editText_udp_scheme = (EditText)dialog.findViewById(R.id.editText_udp_scheme);
            editText_udp_scheme.setText(getUdpScheme());

            Button btnOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            // if button is clicked, close the custom dialog
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Scheme and port are stored as typed, with no check. registerIowa
                    // concatenates them into the URI as they are.
                    String udp_scheme = editText_udp_scheme.getText().toString();
                    String udp_port = editText_udp_port.getText().toString();

                    Toast.makeText(mContext, "Udp scheme: " + udp_scheme+", port: "+udp_port, Toast.LENGTH_SHORT).show();
                    saveUdpScheme(udp_scheme);
                    saveUdpPort(udp_port);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        /**
         * Not cancelable, and its only button opens the site and then ends the process. Showing it
         * always ends the app.
         */
        private void timerDialog()
        {
            AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(this);
            builder.setTitle(R.string.timerTitle);
            builder.setMessage(R.string.timerMsg);
            builder.setNeutralButton(R.string.visit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                    visitUs();
                    exit();
                }
            });
            builder.setIcon(R.mipmap.logoioterop);
            builder.setCancelable(false);
            builder.show();
        }

        //Unregister IOWA client object.
        private void unregisterIowa()
        {
            // Does nothing unless the client was started. onUnregistered runs right after the
            // unregister call returns.
            if( ((IowaApp) MainActivity.this.getApplication()).isIowaStarted())
            {
                ((IowaApp) MainActivity.this.getApplication()).getIowa().unregister(((IowaApp) this.getApplication()).getIowa().getIowaData());
                onUnregistered();
            }
        }

        private void update()
        {
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            String defaultString = "";
            String restoredText = sharedPref.getString(getString(R.string.saved_update_filename), defaultString );
            // Every "/" is removed from the stored file name before it is shown, so a stored
            // "a/b.bin" appears as "ab.bin".
            restoredText = restoredText.replace("/","");

            AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.update);
            builder.setMessage( getString(R.string.updateMsg2)+" "+restoredText );
            builder.setPositiveButton(R.string.ok, null);
            builder.setIcon(R.mipmap.logoioterop);
            builder.setCancelable(false);
            builder.show();
        }

        /**
         * Adapts the address field to the connection type and reloads that type's saved value. In
         * SMS mode with triggering active, the field is hidden and its text left unchanged.
         */
        private void updateConnectionType()
        {
            String providedUri = "";
            EditText editText = (EditText) findViewById( R.id.editText );

            switch( mConnectionType )
            {
                case UDP:
                    editText.setVisibility( View.VISIBLE );
                    editText.setHint(R.string.hint_udp_uri);
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    providedUri = getUriUdp();
                    break;
                case SMS:
                    if( mSMSTriggering )
                    {
                        editText.setVisibility( View.INVISIBLE );
                        return;
                    }
                    editText.setVisibility( View.VISIBLE );
                    editText.setHint(R.string.hint_phone_number);
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    providedUri = getUriSms();
                    break;
                default:
                    return;
            }

            editText.setText( providedUri );
        }

        private void visitUs()
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pririza.com/"));
            startActivity(i);
        }

        /* Public Methods */

        //Alert message from IOWA lib
        public void alert(final String msg, final boolean stop)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            if( stop )
            {
                unregisterIowa();
            }
        }

        /**
         * The flag is set before the UI update, so the spinner listener that fires on selection
         * already sees triggering and hides the address field. Position 1 is taken to be the "SMS"
         * entry.
         */
        public void fallbackToSMS()
        {
            mSMSTriggering = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Fallback to SMS", Toast.LENGTH_SHORT).show();
                    ((Spinner) findViewById( R.id.spinner)).setSelection(1);
                }
            });
        }

        /**
         * Any returning activity, whatever its request or result code, prompts a sensor readiness
         * check.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            ((IowaApp) this.getApplication()).getIowa().checkIfSensorsAreReady();
        }

        @Override
        public void onBackPressed()
        {
            AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(this);
            builder.setTitle(R.string.backTitle);
            builder.setMessage(R.string.backMsg);
            // When registered, unregistering leads on to the timer dialog only if mNeedTimerDialog
            // is still set. In any other state, the timer dialog, and so the exit, comes straight
            // away.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (((IowaApp) MainActivity.this.getApplication()).getIowaState() == IowaApp.IowaState.REGISTERED)
                    {
                        unregisterIowa();
                    } else
                    {
                        timerDialog();
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setIcon(R.mipmap.logoioterop);
            builder.setCancelable(false);
            builder.show();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_main);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#757575")));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(R.drawable.imageioterop_logo);
            actionBar.setDisplayShowHomeEnabled(true);

            // Dialog builders here use mContext, so it must be set before anything can open one.
            mContext = this;
            ((IowaApp) this.getApplication()).getIowa().setContext(this);

            /* UI Components */
            mListView = (ListView) findViewById(R.id.listView);
            mAdapter = new SensorAdapter(this);
            mListView.setAdapter(mAdapter);

            // May call addSensors at once, so mAdapter must already exist.
            askPermissionToAddSensors();

            // check for button click
            final Button button = (Button) findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Start while unregistered waits for sensors to be ready. Stop applies while
                    // registered or registering. A click while updating does nothing.
                    if (((IowaApp) MainActivity.this.getApplication()).getIowaState() == IowaApp.IowaState.UNREGISTERED)
                    {
                        mNeedTimerDialog = true;
                        disableUserInteraction();
                        registerIowaOnSensorsReady();
                        hideKeyboard();
                    } else
                    {
                        if (((IowaApp) MainActivity.this.getApplication()).getIowaState() == IowaApp.IowaState.REGISTERED
                                || ((IowaApp) MainActivity.this.getApplication()).getIowaState() == IowaApp.IowaState.REGISTERING)
                        {
                            mNeedTimerDialog = false;
                            unregisterIowa();
                        }
                    }
                }
            });

            Spinner dropdown = (Spinner) findViewById( R.id.spinner);
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {

                    String item = (String)parent.getItemAtPosition(position);

                    // An item other than "UDP" or "SMS" keeps the previous connection type.
                    if( "UDP".contentEquals(item) )
                    {
                        mConnectionType = ConnectionTypes.UDP;
                    }
                    else if( "SMS".contentEquals(item) )
                    {
                        mConnectionType = ConnectionTypes.SMS;
                    }

                    updateConnectionType();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            updateConnectionType();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.client_menu, menu);
            return true;
        }

        @Override
        protected void onDestroy() {
            // Sensors release what they registered and a pending Start is dropped, since a new
            // activity makes its own. Stops the native client only if it was started, which leaves
            // it unregistered. The context is cleared because the IOWA object outlives this activity.
            for (ISensor s : ((IowaApp) this.getApplication()).getIowa().getSensors())
            {
                if (s != null)
                    s.stop();
            }
            ((IowaApp) this.getApplication()).getIowa().setIowaSensorsListener(null);
            if (((IowaApp) this.getApplication()).isIowaStarted()) {
                ((IowaApp) this.getApplication()).getIowa().stop(((IowaApp) this.getApplication()).getIowa().getIowaData());
                ((IowaApp) this.getApplication()).setIowaStarted(false);
                ((IowaApp) this.getApplication()).setIowaState(IowaApp.IowaState.UNREGISTERED);
                SmsReceiver.removeAllListener();
            }
            ((IowaApp) this.getApplication()).getIowa().setContext(null);
            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.settings_sms_trigger)
            {
                settingsSmsTrigger();
                return true;
            } else if (id == R.id.settings_udp)
            {
                settingsUdpPort();
                return true;
            }else if (id == R.id.about)
            {
                about();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onPause()
        {
            super.onPause();
            // Pause and resume are forwarded to every sensor, with null entries skipped.
            for (ISensor s : ((IowaApp) this.getApplication()).getIowa().getSensors())
            {
                if (s != null)
                    s.onPause();
            }
        }

        /**
         * These callbacks may arrive off the UI thread. The state is set inside the posted
         * runnable, so getIowaState changes only once that runnable runs.
         */
        public void onRegistered()
        {
            Log.d(TAG, "REGISTERED");
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Button button = (Button) findViewById(R.id.button);
                    button.setText(R.string.stop);
                    ((IowaApp) MainActivity.this.getApplication()).setIowaState(IowaApp.IowaState.REGISTERED);
                }
            });
        }

        public void onRegistering()
        {
            Log.d(TAG, "REGISTERING");
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Button button = (Button) findViewById(R.id.button);
                    button.setText(R.string.registering);
                    ((IowaApp) MainActivity.this.getApplication()).setIowaState(IowaApp.IowaState.REGISTERING);
                }
            });
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults)
        {
            switch (requestCode) {
                // addSensors runs even if some permissions were denied.
                case MY_PERMISSIONS_REQUEST:
                    addSensors();
            }
        }

        @Override
        protected void onResume()
        {
            super.onResume();
            Log.d(TAG, "onResume");

            // On resume the button label follows the stored state, and the address field is
            // overwritten with the saved value.
            if (((IowaApp) this.getApplication()).getIowaState() == IowaApp.IowaState.REGISTERED) {
                Button button = (Button) findViewById(R.id.button);
                button.setText(R.string.stop);
            }
            restoreIP();

            for (ISensor s : ((IowaApp) this.getApplication()).getIowa().getSensors())
            {
                if (s != null)
                    s.onResume();
            }
        }

        /**
         * Clears the triggering flag, the state and the started flag at once on the calling
         * thread. SMS listeners are dropped so a later registration starts without them.
         */
        public void onUnregistered() {
            Log.d(TAG, "UNREGISTERED");

            mSMSTriggering = false;

            ((IowaApp) this.getApplication()).setIowaState(IowaApp.IowaState.UNREGISTERED);
            ((IowaApp) this.getApplication()).setIowaStarted(false);
            SmsReceiver.removeAllListener();
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Button button = (Button) findViewById(R.id.button);
                    button.setText(R.string.start);
                    enableUserInteraction();
                    updateConnectionType();
                    // True only for an unregistration the user did not request with the button,
                    // which then ends the app through the timer dialog.
                    if( mNeedTimerDialog )
                    {
                        timerDialog();
                    }
                }
            });
        }

        public void onUpdating() {
            Log.d(TAG, "UPDATING");

            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Button button = (Button) findViewById(R.id.button);
                    button.setText(R.string.updating);
                    ((IowaApp) MainActivity.this.getApplication()).setIowaState(IowaApp.IowaState.UPDATING);
                }
            });
        }

        /**
         * Safe to call from any thread, since the dialog is built on the UI thread.
         */
        public void updateDialog()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.updateTitle);
                    builder.setMessage(R.string.updateMsg);
                    builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            update();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setIcon(R.mipmap.logoioterop);
                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }
    }
}
