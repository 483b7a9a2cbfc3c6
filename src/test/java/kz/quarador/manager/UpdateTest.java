/*
 * Tests the update check against one update stub shared by every test in the class. Each test sets
 * the device ID and update server URL before building the main activity, because those values
 * decide the result. The check starts from the menu or from a notification extra. It must either
 * download the APK and start the installer, or show a toast for no update or a connection error.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kz.quarador.manager.activity.MainActivity;

/**
 * Check for update against the update server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
    /**
     * Started once before all tests and stopped after them, so every test talks to the same
     * process.
     */
    static Stub updates;

    @BeforeClass
    public static void startStub() throws Exception {
        updates = new Stub("update-server.js");
    }

    @AfterClass
    public static void stopStub() {
        updates.stop();
    }

    /**
     * The preferences are written before the activity is built so that its setup and any check it
     * runs read the new values.
     */
    static MainActivity mainFor(String deviceId, String server, Intent intent) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        setPreference("update_server_url", server);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void assertInstallerStarted() throws Exception {
        // A one-element array lets the lambda store the intent it matched for the assertions that
        // follow.
        Intent[] installer = new Intent[1];
        // Started activities that are not ACTION_VIEW are consumed and skipped until the installer
        // intent arrives.
        waitUntil(() -> (installer[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(installer[0].getAction()));
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The installer must get a content URI from the app's provider, not a file path, for
        // manager.apk in the files directory.
        assertEquals("content://kz.quarador.manager/files/manager.apk", installer[0].getData().toString());
        byte[] apk = Files.readAllBytes(new File(app().getFilesDir(), "manager.apk").toPath());
        // The downloaded file's content must include "version 15", so the bytes really came from
        // the server.
        assertTrue(new String(apk, "UTF-8").contains("version 15"));
    }

    @Test
    public void listedDeviceDownloadsUpdateAndStartsInstaller() throws Exception {
        MainActivity main = mainFor("agent-device-1", updates.url(), new Intent());
        shadowOf(main).clickMenuItem(R.id.action_check_update);
        assertInstallerStarted();
    }

    @Test
    public void updateNotificationRunsTheSameCheck() throws Exception {
        // The notificationId extra alone makes the activity run the check during setup, with no
        // menu click.
        mainFor("agent-device-1", updates.url(), new Intent().putExtra("notificationId", 112));
        assertInstallerStarted();
    }

    @Test
    public void otherDeviceHasNoUpdateAndStoppedServerIsAConnectionError() throws Exception {
        MainActivity main = mainFor("agent-device-2", updates.url(), new Intent());
        shadowOf(main).clickMenuItem(R.id.action_check_update);
        // The same server answers agent-device-2 with no update, and the app shows that as the
        // no_update toast.
        waitUntil(() -> main.getString(R.string.no_update).equals(ShadowToast.getTextOfLatestToast()));

        // A stub that was started, stopped and waited on leaves a URL where nothing is listening,
        // so the next check fails with the connection-error toast.
        Stub stopped = new Stub("update-server.js");
        stopped.stop();
        stopped.process.waitFor();
        setPreference("update_server_url", stopped.url());
        shadowOf(main).clickMenuItem(R.id.action_check_update);
        waitUntil(() -> main.getString(R.string.err_connect_server).equals(ShadowToast.getTextOfLatestToast()));
    }
}
