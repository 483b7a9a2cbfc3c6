/*
 * Robolectric tests of the app's exchange with a manager stub process. They cover registration and
 * the settings it returns, the active flag that shows or hides menu items, pending messages turned
 * into notifications, GPS reports sent over the socket, and a connectivity broadcast that triggers
 * a new registration. The stub is started once per class with a DATA_URL on an unused loopback
 * port. Every test first fixes ANDROID_ID and the manager URL preference. startGranted is static
 * and shared with other test classes, and registrations counts the lines the stub recorded that
 * carry this device's id.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.GPSTracker;

/**
 * The manager server (stand-in): register, settings, access gate, messages, location reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerServerTest extends AppTest {
    /**
     * Four permissions; startGranted grants them all and replies with a result array of the same
     * length.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static Stub manager;

    @BeforeClass
    public static void startStub() throws Exception {
        manager = new Stub("manager-server.js", "DATA_URL", "http://127.0.0.1:9/");
    }

    @AfterClass
    public static void stopStub() {
        manager.stop();
    }

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "agent-device-1");
        setPreference("manager_server_url", manager.url());
    }

    /** The main screen with its permissions granted, as the system answers the request. */
    static MainActivity startGranted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // new int[4] is all zeros, which equals PERMISSION_GRANTED for each of the four
        // permissions, so the activity behaves as if the user accepted.
        main.onRequestPermissionsResult(1, PERMISSIONS, new int[4]);
        return main;
    }

    static long registrations() {
        // Counts the stub's recorded lines that hold this device's id in JSON, so each new
        // registration raises the count by one.
        return manager.lines.stream().filter(l -> l.contains("\"id\":\"agent-device-1\"")).count();
    }

    static List<Intent> startedMessages() {
        List<Intent> messages = new ArrayList<>();
        // Each call removes one intent from Robolectric's queue of started services. Intents for
        // other services are dropped, and a later call sees only services started since.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(ManagerIntentService.class.getName()))
                messages.add(i);
        return messages;
    }

    @Test
    public void grantedPermissionsConnectRegisterAndShowId() throws Exception {
        MainActivity main = startGranted();
        // The return reasons arrive with the settings, so once the second reason is "Брак" the
        // other settings checked below are also in place.
        waitUntil(() -> AppSettings.getReturnReasons()[1].equals("Брак"));
        assertEquals("agent1", AppSettings.getUsername());
        assertEquals("secret1", AppSettings.getPassword());
        // The internet URL equals the DATA_URL the stub was started with.
        assertEquals("http://127.0.0.1:9/", AppSettings.getInternetUrl());
        TextView id = main.findViewById(R.id.tvId);
        assertEquals("ID: agent-device-1", id.getText().toString());
        // Clicking the id view copies the bare id, without the "ID: " prefix, to the clipboard.
        id.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("agent-device-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void activeFlagGatesMenuAndCheckSettingsRegistersAgain() throws Exception {
        MainActivity main = startGranted();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitUntil(() -> !AppSettings.getInternetUrl().isEmpty());
        awaitGateAnswer();
        // Once the gate has answered without the active flag, the gated menu items are hidden.
        waitUntil(() -> !menu.findItem(R.id.action_load_references).isVisible());
        assertFalse(menu.findItem(R.id.action_send_orders).isVisible());
        assertFalse(menu.findItem(R.id.action_report_sales).isVisible());

        // Calls the first "active" listener on the app's socket directly, as if the server had
        // sent the event.
        app().getSocket().listeners("active").get(0).call(new JSONObject().put("active", true));
        waitUntil(() -> menu.findItem(R.id.action_report_sales).isVisible());

        long before = registrations();
        // Check settings sends a new registration, which the stub records as one more line with
        // this id.
        shadowOf(main).clickMenuItem(R.id.action_check_settings);
        waitUntil(() -> registrations() > before);
    }

    @Test
    public void pendingMessagesBecomeNotificationsAndUpdateOpensMainWith112() throws Exception {
        startGranted();
        List<Intent> messages = new ArrayList<>();
        // addAll returns true only when the poll found new intents, so the wait gathers intents
        // across polls until exactly two have arrived.
        waitUntil(() -> messages.addAll(startedMessages()) && messages.size() == 2);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Intent message : messages)
            Robolectric.buildService(ManagerIntentService.class, message).create().get().onHandleIntent(message);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // The content intent of notification 112 is unwrapped to check which screen it opens and
        // with which extra.
        Intent opens = shadowOf(shadowOf(notifications).getNotification(112).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(112, opens.getIntExtra("notificationId", 0));
    }

    @Test
    public void messageHandlerSkipsIncompleteMessagesAndEmptyLists() throws Exception {
        startGranted();
        List<Intent> messages = new ArrayList<>();
        waitUntil(() -> messages.addAll(startedMessages()) && messages.size() == 2);
        io.socket.client.Socket socket = app().getSocket();
        // The message lacks the fields a notification needs, and the list that follows is empty,
        // so neither event should start a service.
        socket.listeners("newMessage").get(0).call(new JSONObject().put("id", 7).put("command", "message"));
        socket.listeners("messages").get(0).call(new JSONObject().put("messages", new JSONArray()));
        // Nothing observable happens on success, so the test only pauses briefly before checking
        // that no service started.
        Thread.sleep(300);
        assertTrue(startedMessages().isEmpty());
    }

    @Test
    public void gpsFixIsBroadcastAndReportedAsMoving() throws Exception {
        // No activity is started in this test, so the socket is connected directly for the
        // tracker's report to reach the stub.
        app().getSocket().connect();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers two start commands, with start ids 1 and 2, to the same tracker instance.
        ServiceController<GPSTracker> tracker = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1).startCommand(0, 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.2567);
        fix.setLongitude(76.9286);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        waitUntil(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals("GPSTracker") && i.getDoubleExtra("Latitude", 0) == 43.2567));
        // The stub records the report as a line that starts with "moving " and contains the
        // latitude.
        waitUntil(() -> manager.lines.stream().anyMatch(l -> l.startsWith("moving ") && l.contains("43.2567")));
        tracker.destroy();
        // Destroying the tracker must unregister every location listener it had added.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void connectivityBroadcastReachesAppObserver() throws Exception {
        long before = registrations();
        // No activity is started here; the broadcast alone must lead to a new registration.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> registrations() > before);
    }
}
