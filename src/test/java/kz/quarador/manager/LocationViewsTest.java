/*
 * A single Robolectric test feeds one GPS fix and one network fix into the shadow LocationManager
 * and checks that the main screen's two coordinate views show each fix rounded to four decimals.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.quarador.manager.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationViewsTest extends AppTest {

    /**
     * Builds a fix stamped with the current time for the given provider.
     */
    static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void drawerShowsGpsAndNetworkFixes() throws Exception {
        // A loopback manager URL with no stub behind it is enough here, since only the location
        // views are checked.
        setPreference("manager_server_url", "http://127.0.0.1:9/");
        MainActivity main = ManagerServerTest.startGranted();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.25671, 76.92862));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 43.2, 76.9));
        TextView gps = main.findViewById(R.id.tvGpsCoords);
        TextView network = main.findViewById(R.id.tvNetworkCoords);
        // The views fill in asynchronously, so the test waits until both have text before checking
        // them.
        waitUntil(() -> gps.getText().length() > 0 && network.getText().length() > 0);
        // 43.25671 is shown as 43.2567 and 76.92862 as 76.9286, because the text uses four
        // decimals.
        assertTrue(gps.getText().toString().startsWith("Coordinates: lat = 43.2567, lon = 76.9286, time = "));
        assertTrue(network.getText().toString().startsWith("Coordinates: lat = 43.2000, lon = 76.9000, time = "));
    }
}
