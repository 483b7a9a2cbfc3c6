/*
 * Tests of the settings paths reached from the main menu. The first opens Prefs and switches the
 * data-exchange choice, which moves AppSettings.getServerUrl between the internet URL and the
 * local URL. The second checks that the GPS item opens the system location settings. nextStarted
 * reads the started-activity queue until it finds an intent that matches.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest extends AppTest {

    /**
     * With a null action it returns the first explicit intent, one with a component; otherwise it
     * returns the first intent with that action. Intents it skips are consumed, and it returns
     * null once the queue is empty.
     */
    static Intent nextStarted(MainActivity main, String action) {
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
            if (action == null ? intent.getComponent() != null : action.equals(intent.getAction()))
                return intent;
        return null;
    }

    static void chooseDataExchange(Prefs prefs, int choice) {
        ListView list = prefs.getListView();
        // The data-exchange preference sits at position 0 of the list; clicking it opens a choice
        // dialog.
        list.performItemClick(null, 0, 0);
        // The main looper is idled so the dialog is shown before it is looked up, and again so the
        // choice is applied before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataExchangeChoiceSwitchesServerUrl() {
        AppSettings.setInternetUrl("http://127.0.0.1:8081/");
        AppSettings.setLocalUrl("http://localhost:8081/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = nextStarted(main, null);
        assertEquals(Prefs.class.getName(), open.getComponent().getClassName());
        Prefs prefs = Robolectric.buildActivity(Prefs.class, open).setup().get();
        // Before any choice is made, the server URL is the internet URL.
        assertEquals("http://127.0.0.1:8081/", AppSettings.getServerUrl());
        // Choice 1 selects the local URL and choice 0 the internet URL, as the assertions below
        // show.
        chooseDataExchange(prefs, 1);
        assertEquals("http://localhost:8081/", AppSettings.getServerUrl());
        chooseDataExchange(prefs, 0);
        assertEquals("http://127.0.0.1:8081/", AppSettings.getServerUrl());
    }

    @Test
    public void gpsItemOpensLocationSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings_gps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                nextStarted(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS).getAction());
    }
}
