/*
 * Turns connectivity broadcasts into onNetworkWakeup or onNetworkShutdown calls on a static list
 * of observers. Registration, removal and the copy taken for delivery all lock on the class.
 */
package com.telvinix.resourcesmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;

/**
 * Receives the connectivity broadcasts and tells the registered observers when the network goes
 * away and when it comes back.
 */
public final class NetworkWatcher extends BroadcastReceiver {

    private static final ArrayList<NetworkStateObserver> sObservers = new ArrayList<NetworkStateObserver>();

    public static synchronized void registerObserver(NetworkStateObserver observer) {
        // A repeated registration is ignored, so each observer gets exactly one call per
        // broadcast.
        if (!sObservers.contains(observer))
            sObservers.add(observer);
    }

    public static synchronized void unregisterObserver(NetworkStateObserver observer) {
        sObservers.remove(observer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast marks loss of connectivity with EXTRA_NO_CONNECTIVITY; without that extra,
        // the broadcast counts as connected.
        boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ArrayList<NetworkStateObserver> observers;
        synchronized (NetworkWatcher.class) {
            // Observers are called on a copy taken outside the lock, so they can register or
            // unregister during delivery without breaking the loop.
            observers = new ArrayList<NetworkStateObserver>(sObservers);
        }
        for (NetworkStateObserver observer : observers) {
            if (connected)
                observer.onNetworkWakeup();
            else
                observer.onNetworkShutdown();
        }
    }

    public interface NetworkStateObserver {
        public void onNetworkWakeup();

        public void onNetworkShutdown();
    }
}
