/*
 * Stand-in for TI's SmartConfig library, which no registry serves. Instead of the real library's
 * encoding, the network's name, key and gateway go as one UDP datagram "ssid='…'\tkey='…'\t
 * gateway='…'" to the gateway's PORT, sent again every 500 ms, until a device answers (success),
 * TIMEOUT_MS pass (timeout) or stopTransmitting is called (no event).
 */
package com.integrity_project.smartconfiglib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class FirstTimeConfig {

    public static final int PORT = 15000;
    public static final int TIMEOUT_MS = 10000;

    private final FirstTimeConfigListener listener;
    private final String key;
    private final String gateway;
    private final String ssid;
    private volatile boolean transmitting;
    private DatagramSocket socket;

    /**
     * The encryptionKey argument is ignored in this stub, so the network key goes out in plain
     * text, whereas the real SmartConfig library uses that key to AES-encrypt the network key
     * before sending it.
     */
    public FirstTimeConfig(FirstTimeConfigListener listener, String key, byte[] encryptionKey, String gateway, String ssid) {
        this.listener = listener;
        this.key = key;
        this.gateway = gateway;
        this.ssid = ssid;
    }

    public void transmitSettings() {
        transmitting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                transmit();
            }
        }).start();
    }

    public void stopTransmitting() {
        transmitting = false;
        if (socket != null)
            socket.close();
    }

    private void transmit() {
        try {
            if (ssid == null || ssid.isEmpty())
                throw new IllegalArgumentException("No network name");
            byte[] message = ("ssid='" + ssid + "'\tkey='" + key + "'\tgateway='" + gateway + "'")
                    .getBytes(StandardCharsets.UTF_8);
            InetAddress address = InetAddress.getByName(gateway);
            socket = new DatagramSocket();
            socket.setSoTimeout(500);
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (transmitting) {
                if (System.currentTimeMillis() > end) {
                    stopTransmitting();
                    listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT, null);
                    return;
                }
                socket.send(new DatagramPacket(message, message.length, address, PORT));
                try {
                    socket.receive(new DatagramPacket(new byte[256], 256));
                    stopTransmitting();
                    listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_SUCCESS, null);
                    return;
                } catch (SocketTimeoutException e) {
                    // nobody answered yet: send again
                }
            }
        } catch (Exception e) {
            if (transmitting) {
                transmitting = false;
                listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
            }
        }
    }
}
