/*
 * Listens for connectivity broadcasts and passes the result on to observers of the shared static
 * observable: 1 for connected, 0 for anything else. The static instance is the object to register
 * for CONNECTIVITY_ACTION, while observer is what other code subscribes to.
 */
package kz.quarador.manager.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;

public class NetworkReceiver extends BroadcastReceiver {
    public static NetworkReceiver instance = new NetworkReceiver();
    /**
     * ConnectivityObservable is an inner class, so it needs the outer instance to be created.
     */
    public static ConnectivityObservable observer = instance.new ConnectivityObservable();

    public class ConnectivityObservable extends Observable {
        public void notifyConnectionState(int state){
            // Without setChanged, notifyObservers does nothing. Every call therefore notifies,
            // even when the state has not changed.
            setChanged();
            notifyObservers(state);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected.
            if (network != null && network.isConnected())
            {
                observer.notifyConnectionState(1);
                Log.d("Net","Connected");

            }
            else
            {
                observer.notifyConnectionState(0);
                Log.d("Net","Disconnected");
            }
        }
    }
}
