/*
 * Starts a background thread that takes the multicast lock and builds the discovery, then calls
 * onCreated. findServers should follow that callback: until then discovery is null and only the
 * timeout fires.
 */
package com.ralsarix.refactor.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sets up the LAN search on the Wi-Fi network: a multicast lock and a NetworkDiscovery bound to
 * the address Wi-Fi reports, made off the main thread. A search ends with timeout() after
 * timeoutMs.
 */
public class ConnectionWrapper {

    private static final String TAG = "ConnectionWrapper";

    public interface OnCreatedListener {
        void onCreated();
    }

    private final int timeoutMs;
    private final WifiManager.MulticastLock multicastLock;
    private NetworkDiscovery discovery;

    public ConnectionWrapper(Context context, int timeoutMs, final OnCreatedListener listener) {
        this.timeoutMs = timeoutMs;
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock(TAG);
        // Not reference counted, so the single release in the timer undoes any number of acquires.
        multicastLock.setReferenceCounted(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                multicastLock.acquire();
                // getIpAddress packs the address low byte first. For example, 0x0100007F splits
                // into 7F, 00, 00, 01, which gives 127.0.0.1.
                int ip = wifi.getConnectionInfo().getIpAddress();
                try {
                    discovery = new NetworkDiscovery(InetAddress.getByAddress(new byte[]{
                            (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}));
                } catch (Exception e) {
                    // On failure discovery stays null, and onCreated is still called below.
                    Log.e(TAG, "No discovery: " + e.getMessage());
                }
                listener.onCreated();
            }
        }).start();
    }

    public void findServers(final NetworkDiscovery.OnFoundListener listener) {
        if (discovery != null) {
            discovery.findServers(listener);
        }
        // The timer fires whether or not a discovery exists, so timeout() always ends a search. It
        // runs on the Timer's thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (discovery != null) {
                    discovery.close();
                }
                multicastLock.release();
                listener.timeout();
            }
        }, timeoutMs);
    }
}
