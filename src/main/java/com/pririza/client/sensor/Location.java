/*
 * Reads the device position and passes it on to a list adapter and to a native client. The
 * constructor needs fine or coarse location permission; without it mLocationManager stays null, so
 * every later step skips the provider work. start registers a GPS listener and reads the last
 * network fix at once. Each fix sets latitude, longitude and a city name from Geocoder, then
 * updateViews refreshes the adapter row keyed by mType and updateIowa sends the coordinates as
 * strings to setValueLocation. onResume repeats that read-and-send path.
 */
package com.pririza.client.sensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.IowaApp;
import com.pririza.client.SensorAdapter;
import com.pririza.client.SensorListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Location implements ISensor {

    private static final String TAG = "Location";

    private AppCompatActivity mContext = null;
    private LocationManager mLocationManager = null;
    private LocationListener mLocationListener;

    private double latitude = 0.0;
    private double longitude = 0.0;
    private String city = "";

    protected SensorAdapter mAdapter = null;
    protected int mType;
    
    
    public Location(AppCompatActivity context, int sensorType, SensorAdapter adapter, String sensorName, int icon) {
        mContext = context;
        mType    = sensorType;
        mAdapter = adapter;

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returning here also skips adding the adapter row, so the sensor never shows in the
            // list.
            return;
        }

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // isSupported may already show its alert during construction when GPS is off.
        if (isSupported())
            mAdapter.add(mType, sensorName, "", icon);

    }

    // Implemented in the native library; returns a non-zero error code on failure
    public native int setValueLocation(String latitude, String longitude, long currentClientObjectInstance);

    @Override
    public boolean isSupported() {
        boolean result = false;

        if(mLocationManager != null) {
            // Checks only whether the GPS provider is switched on, not whether a fix exists yet.
            result = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        if(!result) {
            ((DeviceAdmin.MainActivity)mContext).alert("GPS location could not be found.", false);
        }

        return result;
    }

    @Override
    public void checkIfSensorIsReady() {
        //nothing
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        // One listener, so a repeated start replaces its request instead of adding another.
        if (mLocationListener == null)
            mLocationListener = new LocationListenerImpl();
        if(mLocationManager != null)
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 1, mLocationListener);
        // Fills the fields from a cached fix so they are not left at 0.0 until the first GPS
        // callback.
        getValues();
    }

    @Override
    public void stop() {
        if (mLocationManager != null && mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Reads a fresh cached fix and pushes it to both the list row and the native client.
        getValues();
        updateViews();
        updateIowa();
    }

    @Override
    public void setSensorListener(SensorListener listener) {
        listener.onSensorsReady();
    }

    private String getString() {
        // With no fix yet this yields "Latitude: 0.0\nLongitude: 0.0\n" followed by an empty city.
        return "Latitude: " + this.latitude + "\nLongitude: " + this.longitude + "\n" + this.city;
    }
    @SuppressLint("MissingPermission")
    private void getValues() {
        if(mLocationManager != null) {
            // Uses the network provider's cached fix; when it is null the previous coordinates and
            // city stay as they were.
            android.location.Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location != null) {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                Geocoder geocoder;
                List<Address> addresses;
                geocoder = new Geocoder(mContext, Locale.getDefault());
                try {
                    // At most one address is requested; a failed lookup throws IOException and
                    // leaves city unchanged.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    if (addresses.size() > 0) {
                        System.out.println(addresses.get(0).getLocality());
                        this.city = addresses.get(0).getLocality();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, latitude + "\n" + longitude);
        }
    }

    private void updateIowa() {
        // A zero handle means there is no native client object yet.
        long currentClientObjectInstance = ((IowaApp)mContext.getApplication()).getIowa().getIowaData();
        int err = 0;
        // Skips the native call while the client is unregistered; err then stays 0 and no alert is
        // shown.
        if(currentClientObjectInstance != 0 && ((IowaApp)mContext.getApplication()).getIowaState() != IowaApp.IowaState.UNREGISTERED) {
            // Coordinates are sent in String.valueOf form, so 51.5 becomes "51.5".
            err = this.setValueLocation(String.valueOf(this.latitude), String.valueOf(this.longitude), currentClientObjectInstance);
        }
        if(err != 0) {
            ((DeviceAdmin.MainActivity)mContext).alert("Failed to update value " + err,true);
        }
    }

    public String getLatitude() {
        return String.valueOf(this.latitude);
    }

    public String getLongitude(){
        return String.valueOf(this.longitude);
    }

    /**
     * Writes straight into the outer fields, so getLatitude, getLongitude and getString see each
     * new fix.
     */
    private class LocationListenerImpl implements android.location.LocationListener {
        @Override
        public void onLocationChanged(android.location.Location location) {
            Location.this.latitude = location.getLatitude();
            Location.this.longitude = location.getLongitude();
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(mContext, Locale.getDefault());

            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses.size() > 0) {
                    System.out.println(addresses.get(0).getLocality());
                    Location.this.city = addresses.get(0).getLocality();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "onLocationChanged: " + latitude + " ; " + longitude);
            // The list row is refreshed before the native update, so the screen shows the fix even
            // when the native call fails.
            updateViews();
            updateIowa();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    protected void updateViews() {
        // Null only if a null adapter was passed in.
        if (mAdapter != null){
            mAdapter.update(mType, getString());
            mAdapter.notifyDataSetChanged();
        }
    }

}
