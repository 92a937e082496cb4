/*
 * Robolectric tests of the client's firmware download and the update offer that follows. Each test
 * starts a local HTTP server on a free port that answers every path with the same fixed bytes, and
 * makes AsyncTasks run inline. Downloads are started through the Iowa object and checked by the
 * file in the public Downloads/Pririza folder and by the name the activity records in its
 * preferences. downloadedBefore writes a file and its record as an earlier run would, to test what
 * launch does with them.
 */
package com.pririza.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Body of every response; saved files are compared with it, and its hash is stored as the
     * recorded digest.
     */
    private static final byte[] FIRMWARE = "firmware 1.5".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, FIRMWARE.length);
            exchange.getResponseBody().write(FIRMWARE);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Runs AsyncTask work on the calling thread, so a download has finished by the time
        // Phone.idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The method is called on the class, so the listeners it holds would otherwise carry into
        // the next test.
        SmsReceiver.removeAllListener();
    }

    private static File downloads() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Pririza");
    }

    private static SharedPreferences preferences() {
        // The name Activity.getPreferences derives from the activity's local class name, so this
        // opens the activity's own preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DeviceAdmin$MainActivity", Context.MODE_PRIVATE);
    }

    private static String savedName() {
        // The empty default stands for no recorded file, which the failed download expects.
        return preferences().getString("saved_update_filename", "");
    }

    private static Iowa download(DeviceAdmin.MainActivity activity, String url) {
        Iowa iowa = ((IowaApp) activity.getApplication()).getIowa();
        // Idling lets the inline download and the callbacks it posts to the main looper finish
        // before the caller asserts.
        iowa.jniFirmwareDownload(url);
        Phone.idle();
        return iowa;
    }

    @Test
    public void downloadStoresTheFileUnderItsNameOrTheDefaultOne() throws Exception {
        DeviceAdmin.MainActivity activity = Phone.launch();
        // The .apk name from the URL's last segment is expected as both the recorded name and the
        // file name.
        download(activity, base + "/files/iowa_client_1.5.apk");
        assertEquals("iowa_client_1.5.apk", savedName());
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(downloads(), "iowa_client_1.5.apk").toPath()));

        // A path ending in firmware.bin is expected to be saved under the fallback name
        // iowa_client.apk instead.
        download(activity, base + "/files/firmware.bin");
        assertEquals("iowa_client.apk", savedName());
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(downloads(), "iowa_client.apk").toPath()));

        int closed;
        // The socket is bound and closed at once, so nothing listens on that port and the download
        // fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // A failed download is expected to clear the name recorded by the two earlier ones.
        download(activity, "http://localhost:" + closed + "/iowa_client_1.6.apk");
        assertEquals("", savedName());
    }

    @Test
    public void updateCommandOffersTheDownloadedFile() throws Exception {
        DeviceAdmin.MainActivity activity = Phone.launch();
        Iowa iowa = ((IowaApp) activity.getApplication()).getIowa();
        // Asked before any download, the update shows no dialog.
        iowa.jniFirmwareUpdate();
        Phone.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Here the file was just downloaded, so the update offers it.
        download(activity, base + "/iowa_client_1.5.apk").jniFirmwareUpdate();
        Phone.idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(offer).getTitle().toString());
        // Accepting the offer leads to a second dialog naming the file to install.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Install the downloaded file: iowa_client_1.5.apk",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFileReplacedAfterTheDownloadIsNotOffered() throws Exception {
        DeviceAdmin.MainActivity activity = Phone.launch();
        download(activity, base + "/iowa_client_1.5.apk");
        // New bytes no longer match the digest recorded at download, so the update is expected to
        // offer nothing.
        Files.write(new File(downloads(), "iowa_client_1.5.apk").toPath(), "another app's file".getBytes(StandardCharsets.UTF_8));
        ((IowaApp) activity.getApplication()).getIowa().jniFirmwareUpdate();
        Phone.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A file that an earlier run of the app, of this version code, downloaded. */
    private static void downloadedBefore(int versionCode) throws Exception {
        // The folder may not exist yet in a fresh sandbox.
        downloads().mkdirs();
        Files.write(new File(downloads(), "iowa_client.apk").toPath(), FIRMWARE);
        // Base64 of the SHA-256 of exactly the bytes written, so the file matches its record.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(FIRMWARE));
        preferences().edit().putString("saved_update_filename", "iowa_client.apk").putString("saved_update_digest", digest)
                .putInt("saved_version_code", versionCode).commit();
    }

    @Test
    public void startOffersASavedFile() throws Exception {
        // With 16 recorded, launch offers the file, so 16 matches the running build's version
        // code.
        downloadedBefore(16);
        Phone.launch();
        assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aNewVersionForgetsTheSavedFile() throws Exception {
        // A record from version code 15 is dropped at launch: the name is cleared and nothing is
        // offered.
        downloadedBefore(15);
        Phone.launch();
        assertEquals("", savedName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
