/*
 * Bridges a native client library to Android. Native methods (init, register, unregister, stop and
 * the two incoming-message notifications) are declared here, while the package-private jni*
 * methods expose sensor readings, device data, server settings and SMS connections. Sensors sit in
 * mSensorMap under an int type key, either an android.hardware.Sensor constant or a MainActivity
 * object constant, with a matching ready flag in mReadyMap. Connections live in mSMSConnections
 * and are addressed by list index: the open methods return it, and receive, select and send take
 * it back. The long in mIowaData is stored and handed back unchanged, and SMSConnection passes it
 * to the native incoming-message calls.
 */
package com.pririza.client;

import android.hardware.Sensor;
import android.util.Log;

import com.pririza.client.sensor.Accelerometer;
import com.pririza.client.sensor.BodySensor;
import com.pririza.client.sensor.Device;
import com.pririza.client.sensor.FirmwareUpdate;
import com.pririza.client.sensor.Flash;
import com.pririza.client.sensor.ISensor;
import com.pririza.client.sensor.Location;
import com.pririza.client.sensor.Lock;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Iowa {
    private static final String TAG = "Iowa";

    /**
     * Sensor per type key, written only by addSensor here. The jni getters cast each entry to the
     * concrete class they expect for that key.
     */
    private Map<Integer, ISensor> mSensorMap;
    /**
     * Ready flag per key, kept in step with mSensorMap by addSensor. It stays false until that
     * sensor's own listener reports ready.
     */
    private Map<Integer, Boolean> mReadyMap;
    private SensorListener mIowaSensorsListener = null;
    private DeviceAdmin.MainActivity mContext = null;

    private DeviceAdmin.MainActivity.ConnectionTypes mConnectionType = DeviceAdmin.MainActivity.ConnectionTypes.UDP;
    private String mServerUri = "";
    private String mPhoneNumber = "";
    private String mServerIncomingURI = "";
    private String mServerMSISDN = "";
    /**
     * Opaque value stored by jniSetIowaData and passed back unchanged to the native calls.
     */
    private long mIowaData = 0;

    /**
     * A connection's position in this list is its id. Entries are only appended in this class, so
     * an id stays valid.
     */
    List<SMSConnection> mSMSConnections = new LinkedList<SMSConnection>();
    

    public Iowa(){
        mSensorMap = new HashMap<Integer, ISensor>();
        mReadyMap = new HashMap<Integer, Boolean>();
    }

    /**
     * Fires the overall listener only when every flag is true. With no sensors added the loop
     * finds no false flag, so it fires at once. It can fire again each time a sensor re-reports
     * ready.
     */
    private void checkIfAllSensorsReady(){
        boolean ready = true;

        for (boolean b : mReadyMap.values()){
            if (!b){
                ready = false;
                break;
            }
        }

        if (ready && mIowaSensorsListener != null){
            mIowaSensorsListener.onSensorsReady();
        }
    }

    // Opens an SMS connection to the given number and returns its index
    int addSMSTriggerUpdate(String num)
    {
        // Passing the bare scheme as the incoming URI makes SMSConnection accept replies from the
        // same number it sends to.
        SMSConnection connection = new SMSConnection(SMSConnection.COAP_URI_SCHEMA_SMS + num, SMSConnection.COAP_URI_SCHEMA_SMS, mContext);

        mSMSConnections.add(connection);

        connection.open();

        // indexOf matches by equals, and SMSConnection shows no override, so this is the position
        // just appended, for example 0 for the first connection.
        return mSMSConnections.indexOf(connection);
    }

    /**
     * Replaces any sensor already under the same type and resets its flag to false. The installed
     * listener captures type, so each callback marks only its own entry.
     */
    public void addSensor(final int type, ISensor sensor){
        mSensorMap.put(type, sensor);
        mReadyMap.put(type, false);
        sensor.setSensorListener(new SensorListener() {
            @Override
            public void onSensorsReady() {
                mReadyMap.put(type, true);
                checkIfAllSensorsReady();
            }
        });
    }

    /**
     * Readiness comes back through the listeners installed by addSensor, not as a return value.
     */
    public void checkIfSensorsAreReady(){
        for (ISensor sensor : mSensorMap.values()){
            sensor.checkIfSensorIsReady();
        }
    }

    DeviceAdmin.MainActivity.ConnectionTypes getConnectionType(){
        return mConnectionType;
    }

    public long getIowaData(){
        return mIowaData;
    }

    int getSMSConnectionIndex(SMSConnection c)
    {
        return mSMSConnections.indexOf(c);
    }

    /**
     * Live view of the map's values, so later addSensor calls show up in it.
     */
    public Collection<ISensor> getSensors(){
        return mSensorMap.values();
    }

    boolean hasSensor(int type){
        ISensor sensor = mSensorMap.get(type);
        // False when no sensor is registered for the type, otherwise whatever the sensor reports
        // as supported.
        return sensor != null ? sensor.isSupported() : false;
    }

    public native int init();

    int jniConnectionOpen()
    {
        SMSConnection connection = null;

        if (mServerUri.startsWith(SMSConnection.COAP_URI_SCHEMA_SMS)) {
            connection = new SMSConnection(mServerUri, mServerIncomingURI, mContext);
        } else if (mServerUri.startsWith("coap://")) {
            // UDP server: fall back to SMS towards the server MSISDN
            SmsReceiver.removeAllListener();
            connection = new SMSConnection(SMSConnection.COAP_URI_SCHEMA_SMS + mServerMSISDN, mServerIncomingURI, mContext);
            // From now on, SMSConnection.onNewMessage skips newIncomingConnection, which it calls
            // only in UDP mode.
            mConnectionType = DeviceAdmin.MainActivity.ConnectionTypes.SMS;
            mContext.fallbackToSMS();
        }

        // No SMS connection for any other scheme.
        if (connection == null)
            return -1;

        mSMSConnections.add(connection);

        connection.open();

        return mSMSConnections.indexOf(connection);
    }

    /**
     * Pops the oldest queued message, or returns null if none is queued. An id outside the list,
     * such as -1 from a failed open, throws IndexOutOfBoundsException.
     */
    byte[] jniConnectionReceive(int id)
    {
        return mSMSConnections.get(id).receive();
    }

    /**
     * Length of the message receive would return next, without removing it, or 0 when the queue is
     * empty.
     */
    int jniConnectionReceiveLen(int id){
        return mSMSConnections.get(id).receiveLen();
    }

    int jniConnectionSelect(int id)
    {
        return mSMSConnections.get(id).select();
    }

    /**
     * The result is len as passed in, not a count of delivered bytes.
     */
    int jniConnectionSend(int id, byte[] value, int len)
    {
        return mSMSConnections.get(id).send(value, len);
    }

    void jniExampleCallback(String str, int value, String str2){
        Log.d(TAG, "callback works! " + str);
    }

    void jniFirmwareDownload(String url){
        Log.d(TAG, "firmware download " + url);
        // Throws NullPointerException if nothing was added under this type, and ClassCastException
        // if another sensor class was.
        FirmwareUpdate firmware = (FirmwareUpdate) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_FIRMWARE_UPDATE);
        firmware.download(url);
    }

    void jniFirmwareUpdate(){
        Log.d(TAG, "firmware update");
        FirmwareUpdate firmware = (FirmwareUpdate) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_FIRMWARE_UPDATE);
        firmware.update();
    }

    float jniGetAccelerometerX(){
        // The getters below share this lookup pattern with no null check, so calling one for a
        // sensor that was never added throws. The matching jniHas methods tell whether the sensor
        // is present.
        Accelerometer a = (Accelerometer) mSensorMap.get(Sensor.TYPE_ACCELEROMETER);
        return a.getValueX();
    }

    float jniGetAccelerometerY(){
        Accelerometer a = (Accelerometer) mSensorMap.get(Sensor.TYPE_ACCELEROMETER);
        return a.getValueY();
    }

    float jniGetAccelerometerZ(){
        Accelerometer a = (Accelerometer) mSensorMap.get(Sensor.TYPE_ACCELEROMETER);
        return a.getValueZ();
    }

    int jniGetBatteryLevel(){
        Device d = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return d.getBatteryLevel();
    }

    int jniGetBatteryStatus(){
        Device d = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return d.getBatteryStatus();
    }

    float jniGetDistance(){
        BodySensor s = (BodySensor) mSensorMap.get(Sensor.TYPE_PROXIMITY);
        float d = s.getValue();

        // A reading equal to Float.MIN_VALUE is only logged as a warning and is still returned.
        // The other BodySensor getters behave the same way.
        if (d == Float.MIN_VALUE) {
            Log.w(TAG, "distance not correct");
        }

        Log.d(TAG, "distance: " + d);
        return d;
    }

    float jniGetIlluminance(){
        BodySensor s = (BodySensor) mSensorMap.get(Sensor.TYPE_LIGHT);
        float lux = s.getValue();

        if (lux == Float.MIN_VALUE) {
            Log.w(TAG, "light not correct");
        }

        Log.d(TAG, "light: " + lux);
        return lux;
    }

    long jniGetIowaData() { return mIowaData; }

    boolean jniGetLightControlPower() {
        Flash f = (Flash) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_FLASH);
        return f.getPower();
    }

    String jniGetLocationLatitude() {
        Location location = (Location) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_LOCATION);

        return location.getLatitude();
    }

    String jniGetLocationLongitude() {
        Location location = (Location) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_LOCATION);

        return location.getLongitude();
    }

    String jniGetManufacturer(){
        Device device = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return device.getManufacturer();
    }

    String jniGetModel(){
        Device device = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return device.getModel();
    }

    String jniGetName(){
        Device device = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return device.getPhoneName();
    }

    float jniGetPressure(){
        BodySensor sensor = (BodySensor) mSensorMap.get(Sensor.TYPE_PRESSURE);
        float p = sensor.getValue();

        if (p == Float.MIN_VALUE) {
            Log.w(TAG, "pressure not correct");
        }

        Log.d(TAG, "pressure: " + p);
        return p;
    }

    String jniGetSerialNumber(){
        Device device = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return device.getSerialNumber();
    }

    String jniGetServerMSISDN(){
        return mServerMSISDN;
    }

    String jniGetServerUri(){
        return mServerUri;
    }

    String jniGetSimNumber(){
        return mPhoneNumber;
    }

    String jniGetSoftwareVersion(){
        Device device = (Device) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_DEVICE);
        return device.getSoftwareVersion();
    }

    float jniGetTemperature(){
        BodySensor sensor = (BodySensor) mSensorMap.get(Sensor.TYPE_AMBIENT_TEMPERATURE);
        float temp = sensor.getValue();

        if (temp == Float.MIN_VALUE){
            Log.w(TAG, "temp not correct");
        }

        Log.d(TAG, "temp: " + temp);
        return temp;
    }

    boolean jniHasAccelerometer(){
        return hasSensor(Sensor.TYPE_ACCELEROMETER);
    }

    boolean jniHasDistance(){
        return hasSensor(Sensor.TYPE_PROXIMITY);
    }

    boolean jniHasFlash(){
        return hasSensor(DeviceAdmin.MainActivity.TYPE_OBJECT_FLASH);
    }

    boolean jniHasIlluminance(){
        return hasSensor(Sensor.TYPE_LIGHT);
    }

    boolean jniHasLocation() { return hasSensor(DeviceAdmin.MainActivity.TYPE_OBJECT_LOCATION); }

    boolean jniHasLock(){
        return hasSensor(DeviceAdmin.MainActivity.TYPE_OBJECT_LOCK);
    }

    boolean jniHasMsisdn()
    {
        // True only for a non-null, non-empty number set through setPhoneNumber.
        return mPhoneNumber != null && !mPhoneNumber.isEmpty();
    }

    boolean jniHasPressure(){
        return hasSensor(Sensor.TYPE_PRESSURE);
    }

    boolean jniHasTemperature(){
        return hasSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    }

    void jniLock(){
        Log.d(TAG, "lock");
        Lock l = (Lock) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_LOCK);
        l.lock();
    }

    void jniOnConnectionFailed(){
       mContext.alert(mContext.getString(R.string.connectionFailed), true);
    }

    void jniSetFlashPower(boolean power){
        Flash f = (Flash) mSensorMap.get(DeviceAdmin.MainActivity.TYPE_OBJECT_FLASH);
        // Unlike jniGetLightControlPower, this does nothing when no flash is registered.
        if (f != null){

            if(power){
                f.turnOnFlash();
            }
            else
                f.turnOffFlash();
        }
    }

    /**
     * The stored value is returned by getIowaData and jniGetIowaData, and SMSConnection passes it
     * to the native calls.
     */
    void jniSetIowaData(long data) { mIowaData = data; }

    void jniSetRegRegistered(){
        // Each registration callback is silently dropped while no context is set.
        if (mContext != null)
            mContext.onRegistered();
    }

    void jniSetRegRegistering(){
        if (mContext != null)
            mContext.onRegistering();
    }

    void jniSetRegUnregistered(){
        if (mContext != null)
            mContext.onUnregistered();
    }


    void jniSetRegUpdating(){
        if (mContext != null)
            mContext.onUpdating();
    }


    public native void newIncomingConnection(long iowaData, int id);

    public native void newSMSReceive(long iowaData);

    public native int register(String serverUri, long iowaData, boolean sms);

    void setConnectionType(DeviceAdmin.MainActivity.ConnectionTypes type){
    	mConnectionType = type;
    }

    public void setContext(DeviceAdmin.MainActivity context){
        mContext = context;
    }

    public void setIowaSensorsListener(SensorListener l){
        mIowaSensorsListener = l;
        // Checking here covers sensors that all became ready before the listener was set. With no
        // sensors added yet, it fires immediately.
        checkIfAllSensorsReady();
    }

    public void setPhoneNumber(String phoneNumber){
        mPhoneNumber = phoneNumber;
    }

    void setServerIncomingURI(String id)
    {
        mServerIncomingURI = SMSConnection.COAP_URI_SCHEMA_SMS + id;
    }

    public void setServerMSISDN(String server){
        mServerMSISDN = server;
    }

    public void setServerUri(String serverUri){
        mServerUri = serverUri;
    }

    public native void stop(long iowaData);

    public native int unregister(long iowaData);
}
