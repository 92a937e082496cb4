/*
 * Downloads an update package over HTTP into a folder in the public Downloads directory, then
 * records its file name and SHA-256 digest in the activity's preferences. The package is offered
 * for install only while the file on disk still matches that digest. download starts a
 * DownloadAsync task; its background step writes the file while hashing the stream, then saves
 * name and digest on success or clears the name on failure. Its completion step reports an
 * IOWA_FW_STATUS code to native code on the UI thread. isUpdateAvailable rehashes the file, and
 * update shows the install dialog only when that check passes. compareVersion drops the saved file
 * name when the stored version code differs from the constant 16.
 */
package com.pririza.client.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.pririza.client.DeviceAdmin;
import com.pririza.client.IowaApp;
import com.pririza.client.R;
import com.pririza.client.SensorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirmwareUpdate implements ISensor {

    /**
     * Result codes passed to setFirmwareUpdateState; only SUCCESSFUL, INVALID_URI and
     * CONNECTION_LOST are produced in this class.
     */
    public static final int IOWA_FW_STATUS_SUCCESSFUL               = 1;
    public static final int IOWA_FW_STATUS_OUT_OF_STORAGE           = 2;
    public static final int IOWA_FW_STATUS_OUT_OF_MEMORY            = 3;
    public static final int IOWA_FW_STATUS_CONNECTION_LOST          = 4;
    public static final int IOWA_FW_STATUS_INTEGRITY_CHECK_FAILURE  = 5;
    public static final int IOWA_FW_STATUS_UNSUPPORTED_TYPE         = 6;
    public static final int IOWA_FW_STATUS_INVALID_URI              = 7;
    public static final int IOWA_FW_STATUS_UPDATE_FAILED            = 8;
    public static final int IOWA_FW_STATUS_UNSUPPORTED_PROTOCOL     = 9;

    private static final String TAG = "FirmwareUpdate";

    private AppCompatActivity mContext = null;

    public FirmwareUpdate(AppCompatActivity context) {
        mContext = context;
    }

    /**
     * Reads the activity's private preferences; isUpdateAvailable treats an empty name as no
     * update.
     */
    private String getFilename() {
        SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString(mContext.getString(R.string.saved_update_filename), "");
    }

    /**
     * SHA-256 of the saved update file, taken while it was downloaded, so that a file another app
     * put in its place in the shared Downloads folder is not offered.
     */
    private String getDigest() {
        SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString(mContext.getString(R.string.saved_update_digest), "");
    }

    /**
     * Reads the whole file through the digest in 1 KB chunks and returns the hash Base64-encoded
     * without line breaks, the same encoding saveDigest receives, so the two strings compare
     * directly. Any read or algorithm error yields an empty string.
     */
    private static String digestOf(File file) {
        try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            byte data[] = new byte[1024];
            // The loop body is empty because DigestInputStream updates the hash as a side effect
            // of each read.
            while (in.read(data) > 0) {
            }
            return Base64.encodeToString(in.getMessageDigest().digest(), Base64.NO_WRAP);
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * 0 means no version code has been stored yet.
     */
    private int getLastVersion() {
        SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getInt(mContext.getString(R.string.saved_version_code), 0);
    }

    /**
     * commit writes synchronously before returning; its boolean result is not used.
     */
    private void saveCurrentVersion() {
        SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mContext.getString(R.string.saved_version_code), 16);
        editor.commit();
    }

    private void saveDigest(String digest) {
        SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(mContext.getString(R.string.saved_update_digest), digest);
        editor.commit();
    }

    private void saveFilename(String filename) {
        SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(mContext.getString(R.string.saved_update_filename), filename);
        editor.commit();
    }

    public native int setFirmwareUpdateState(int result, long currentClientObjectInstance);

    private void updateIowa(int result) {
        int res = 0;
        long currentClientObjectInstance = ((IowaApp) mContext.getApplication()).getIowa().getIowaData();

        if ((currentClientObjectInstance != 0) && (((IowaApp) mContext.getApplication()).getIowaState() != IowaApp.IowaState.UNREGISTERED))
            res = setFirmwareUpdateState(result, currentClientObjectInstance);

        if (res != 0)
            ((DeviceAdmin.MainActivity)mContext).alert("Failed to update value " + res, false);
    }

    private void updateState(int state) {

        Log.d(TAG, "state: " + state);

        updateIowa(state);
    }

    @Override
    public void checkIfSensorIsReady() {
    }

    /**
     * Example: a stored 15 clears the saved file name and then stores 16, while a stored 0
     * (nothing saved yet) or 16 keeps the name. The comparison runs before saveCurrentVersion,
     * since storing first would make it always match.
     */
    public void compareVersion() {
        int lastVersion = getLastVersion();
        if (lastVersion != 0 && lastVersion != 16) {
            // the version changed since the last run, so forget the saved update file
            saveFilename("");
        }
        saveCurrentVersion();
        Log.d(TAG, "Last build version: " + lastVersion + ", current version: 16");
    }

    /**
     * Returns at once; the result arrives later through onPostExecute and updateState.
     */
    public void download(String url) {
        new DownloadAsync().execute(url);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public boolean isUpdateAvailable() {
        // Must match the folder DownloadAsync writes to, which is built from the same Downloads
        // directory and string resource.
        final File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mContext.getString(R.string.pririza));

        // The short-circuit order means the file is hashed only when a name is saved and the file
        // exists.
        boolean result = !getFilename().isEmpty() && new File(destination, getFilename()).exists()
                && getDigest().equals(digestOf(new File(destination, getFilename())));
        Log.d(TAG, "update available: " + result);

        return result;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setSensorListener(SensorListener listener) {
        listener.onSensorsReady();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Calls updateDialog on the hosting activity, so the context must be DeviceAdmin.MainActivity.
     */
    public void update() {
        if (isUpdateAvailable())
            ((DeviceAdmin.MainActivity)mContext).updateDialog();
    }

    /**
     * A non-static inner task, so it uses mContext and the save helpers of the enclosing
     * FirmwareUpdate. doInBackground runs off the UI thread, onPostExecute runs on it, and the
     * state field carries the result between them.
     */
    public class DownloadAsync extends AsyncTask<String, Void, Void> {

        private InputStream is;
        private int state;
        /**
         * Stays null if the task fails before the destination file is chosen.
         */
        public File file;

        @Override
        protected Void doInBackground(String... params) {

            final File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mContext.getString(R.string.pririza));
            String sUrl = params[0];

            // mkdir creates only the last folder, so the public Downloads directory itself must
            // already exist.
            if (!destination.exists())
                destination.mkdir();

            try {
                URL url = new URL(sUrl);
                byte data[] = new byte[1024];
                int count;

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput (false);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                Log.d(TAG, "code: " + urlConnection.getResponseCode());
                Log.d(TAG, "url filename: " + url.getPath());

                String filename;
                // Example: path /files/iowa_client_2.apk is kept as iowa_client_2.apk, while
                // /files/update.zip, or any path without iowa_client, is saved as iowa_client.apk.
                if ( (url.getPath() == null) || !url.getPath().endsWith(".apk") || !url.getPath().contains("iowa_client"))
                    filename = "iowa_client.apk";
                else
                    // keep only the last path segment so the file stays in the download directory
                    filename = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);

                file = new File(destination, filename);
                // Removes an earlier copy so the new download starts from an empty file.
                if (file.exists())
                    file.delete();

                FileOutputStream fileOutput = new FileOutputStream(file);
                // The network stream is wrapped before any read, so the hash covers exactly the
                // bytes written to the file.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                is = new DigestInputStream(urlConnection.getInputStream(), digest);

                try {
                    while ((count = is.read(data)) > 0) {
                        fileOutput.write(data, 0, count);
                    }
                } finally {
                    // Closing in finally releases the file, stream and connection even when a read
                    // or write throws; the exception then reaches the outer catch.
                    fileOutput.close();
                    is.close();
                    urlConnection.disconnect();
                }

                // Name and digest are saved only after the whole body is written, so a partial
                // download is never recorded.
                state = IOWA_FW_STATUS_SUCCESSFUL;
                Log.d(TAG, "success");
                saveFilename(filename);
                saveDigest(Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
            } catch (MalformedURLException e) {
                Log.d(TAG, "Error: " + e);
                state = IOWA_FW_STATUS_INVALID_URI;
                // Clearing the name makes isUpdateAvailable false; the digest saved earlier is
                // left as it is.
                saveFilename("");
            } catch (IOException | NoSuchAlgorithmException e) {
                Log.d(TAG, "Error: " + e);
                state = IOWA_FW_STATUS_CONNECTION_LOST;
                saveFilename("");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread once doInBackground returns, so the native call in updateIowa
            // happens there.
            updateState(state);
        }
    }
}
