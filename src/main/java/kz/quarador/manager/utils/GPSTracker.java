/*
 * Runs as a started service that requests location updates from both the network and GPS providers
 * every 4 seconds. Each fix passes through isBetterLocation against the last accepted fix.
 * Accepted fixes are broadcast with the "GPSTracker" action, and the fix is also sent as a
 * "moving" socket message when at least two minutes of fix time have passed since the last one
 * sent. lastLocation holds the latest accepted fix and lastSavedLocation the latest fix sent.
 * Turning a provider on or off is broadcast on the same intent, and onDestroy removes the updates
 * registered by onStart.
 */
package kz.quarador.manager.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import kz.quarador.manager.BaseApp;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker extends Service {
    public Location lastLocation = null;
    public Location lastSavedLocation = null;
    int pendingCount = 0;
    /**
     * A single intent is reused for every broadcast, so its extras accumulate. A location
     * broadcast still carries the last "Gps Enable" value, and a provider broadcast still carries
     * the last coordinates.
     */
    Intent broadcastIntent;
    public LocationManager locationManager;
    public LocationHandler locationListener;

    private boolean equalStrings(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    // Determine main location
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no previous fix, any fix is accepted. Otherwise a fix more than two minutes newer
        // always wins, and one more than two minutes older always loses. In between, better
        // accuracy wins. Example: a fix 30 s newer with 50 m accuracy against 20 m gives an
        // accuracyDelta of 30. That is less accurate but not by more than 200, so the fix is
        // accepted only if it comes from the same provider.
        if (currentBestLocation == null) {
            return true;
        }

        final int twoMinutes = 1000 * 60 * 2;
        final int deltaVal = 200;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > twoMinutes;
        boolean isSignificantlyOlder = timeDelta < -twoMinutes;
        boolean isNewer = timeDelta > 0;

        // If previous is too old
        if (isSignificantlyNewer) {
            return true;

            // Else if new is too old
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The cast truncates toward zero, so 20.4 m against 20.0 m gives 0 and counts as equal
        // accuracy.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > deltaVal;

        // The comparison is null-safe, so a fix without a provider name matches only another fix
        // without one.
        boolean isFromSameProvider = equalStrings(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers filter on the "GPSTracker" action.
        broadcastIntent = new Intent("GPSTracker");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // One handler for every start, so a repeated start replaces its requests and onDestroy
        // removes them all.
        if (locationListener == null)
            locationListener = new LocationHandler();

        // Check permissions
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine or coarse permission the service stays started but requests no updates,
            // and nothing here retries later.
            return;
        }
        
        // A minimum distance of 0 means fixes arrive every 4 seconds even while standing still.
        // Both providers feed the same handler, so network and GPS fixes compete in
        // isBetterLocation.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, locationListener);
    }

    public class LocationHandler implements LocationListener {
        @Override
        public void onLocationChanged(final Location loc) {
            Log.i("*****", "Location changed");
            // Each fix is compared with the last accepted fix, not with the last fix received.
            if (isBetterLocation(loc, lastLocation)) {
                Log.i("*****", "isBetterLocation");
                broadcastIntent.putExtra("Latitude", loc.getLatitude());
                broadcastIntent.putExtra("Longitude", loc.getLongitude());
                broadcastIntent.putExtra("Accuracy", loc.getAccuracy());
                broadcastIntent.putExtra("Provider", loc.getProvider());
                sendBroadcast(broadcastIntent);

                // The 120000 ms (two-minute) gap is measured between fix timestamps, not by the
                // wall clock.
                if (lastSavedLocation == null || loc.getTime() - lastSavedLocation.getTime() > 120000) {
                    JSONObject resultMessage = new JSONObject();
                    try {
                        resultMessage.put("date", loc.getTime());
                        resultMessage.put("lat", loc.getLatitude());
                        resultMessage.put("lng", loc.getLongitude());
                        resultMessage.put("acc", loc.getAccuracy());
                        resultMessage.put("prov", loc.getProvider());

                        BaseApp.getInstance().getSocket().send("moving", resultMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This is updated even when building the message failed, so the next attempt
                    // also waits two minutes.
                    lastSavedLocation = loc;
                }

                lastLocation = loc;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Fires for any provider, not just GPS, and the intent still carries the earlier
            // coordinate extras.
            broadcastIntent.putExtra("Gps Enable", false);
            sendBroadcast(broadcastIntent);
        }

        @Override
        public void onProviderEnabled(String provider) {
            broadcastIntent.putExtra("Gps Enable", true);
            sendBroadcast(broadcastIntent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
