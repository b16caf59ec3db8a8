/*
 * Stand-in for TI's CC3x utilities, which no registry serves: the Wi-Fi state, network name and
 * gateway, read from Android's WifiManager.
 */
package com.ti.cc3x.android.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class CC3XWifiManager {

    private final WifiManager wifiManager;

    public CC3XWifiManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi is on and holds an address. */
    public boolean isWifiConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return wifiManager.isWifiEnabled() && info != null && info.getIpAddress() != 0;
    }

    /** The network's name without its quotes, or "" when there is none. */
    public String getCurrentSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
            return "";
        return ssid.replace("\"", "");
    }

    /** The gateway from DHCP, as a dotted address; 0.0.0.0 without one. */
    public String getGatewayIpAddress() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        int gateway = dhcp == null ? 0 : dhcp.gateway;
        return String.format("%d.%d.%d.%d", gateway & 0xFF, (gateway >> 8) & 0xFF,
                (gateway >> 16) & 0xFF, (gateway >> 24) & 0xFF);
    }
}
