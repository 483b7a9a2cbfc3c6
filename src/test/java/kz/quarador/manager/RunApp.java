/*
 * Drives the real startup path end to end and prints what a user would see rather than asserting
 * anything. It runs the launcher activity, clicks login, and builds the main screen from the
 * intent that click started. It then grants permissions and waits on app state before reading the
 * drawer, footer, toolbar menu and exchange settings. All three stubs must be running and stored
 * in preferences before any activity is built.
 */
package kz.quarador.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.quarador.manager.activity.LoginActivity;
import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.utils.AppSettings;

/**
 * Starts the app from its launcher under Robolectric with the stand-ins of stubs/ running and the
 * settings pointed at them, and prints what the main screen shows (README: mvn test -Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTest {
    @Test
    public void run() throws Exception {
        Stub data = new Stub("data-server.js");
        // The manager stub is given the data stub's URL under DATA_URL, so the data stub has to be
        // started first.
        Stub manager = new Stub("manager-server.js", "DATA_URL", data.url());
        Stub updates = new Stub("update-server.js");
        try {
            // The device ID is set before any activity is created, so the app sees it on its first
            // read.
            Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "agent-device-1");
            setPreference("manager_server_url", manager.url());
            setPreference("update_server_url", updates.url());

            // Resolving the launcher intent tests the activity the manifest actually launches;
            // asSubclass throws if it is not a LoginActivity.
            Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            LoginActivity login = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(LoginActivity.class), launcher)
                    .setup().get();
            login.findViewById(R.id.btnLogin).performClick();
            // Robolectric does not start the next activity itself, so the intent from the login
            // click is fetched and built by hand.
            Intent next = shadowOf(login).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Permissions are granted on the shadow first so later permission checks agree with
            // the zeroed results array, where each 0 is PERMISSION_GRANTED.
            shadowOf(app()).grantPermissions(ManagerServerTest.PERMISSIONS);
            main.onRequestPermissionsResult(1, ManagerServerTest.PERMISSIONS, new int[4]);
            // The footer is read only after the internet URL is set and the gate has answered, so
            // it reflects loaded data.
            waitUntil(() -> !AppSettings.getInternetUrl().isEmpty());
            awaitGateAnswer();
            waitUntil(() -> ((TextView) main.findViewById(R.id.footer)).getText().length() > 0);

            System.out.println("== " + main.getTitle());
            Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
            System.out.println("drawer: " + text(main, R.id.tvId) + " | version " + text(main, R.id.tvVersion));
            System.out.println("drawer: " + drawer.findItem(R.id.nav_orders).getTitle() + ", "
                    + drawer.findItem(R.id.nav_refunds).getTitle() + ", dates " + drawer.findItem(R.id.nav_tvDate1).getTitle()
                    + " - " + drawer.findItem(R.id.nav_tvDate2).getTitle());
            System.out.println("list footer: " + text(main, R.id.footer));
            Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Hidden items are still listed but get a prefix, so the output shows the full
                // menu and which items are visible.
                items.append(item.isVisible() ? "" : "(hidden) ").append(item.getTitle()).append("; ");
            }
            System.out.println("menu: " + items);
            System.out.println("data exchange: " + AppSettings.getServerUrl() + " as " + AppSettings.getUsername());
        } finally {
            // Stubs are stopped in reverse order of starting, and the finally block stops them
            // even when a wait or lookup throws.
            updates.stop();
            manager.stop();
            data.stop();
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
