package com.melderel.ev.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tells whether the device is inside the data center's network.
 */
public class NetworkUtil {

    /**
     * True when the current Wi-Fi IPv4 address is a private (site-local) one; false otherwise,
     * also with no Wi-Fi connection (address 0.0.0.0).
     */
    public static boolean isInternalNet(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // WifiInfo gives the address with its first byte lowest.
        byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(address).isSiteLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
