/*
 * Callbacks a device uses to tell its screen about connection state, names, written and read
 * messages, and received sample data.
 */
package com.ralsarix.refactor.device.listener;

import com.ralsarix.refactor.device.devices.Device;

import java.util.LinkedList;

/**
 * What a device reports to the screen that shows it.
 */
public interface DeviceToView {
    void onDeviceName(Device device, String name);
    void onDisconnect(Device device);
    void onCannotConnect(Device device);
    void onMessageWrite(Device device, byte[] message);
    void deviceConnected(Device device);
    void onRequestPermissions(Device device);
    void onStateChanged(Device device, int state);
    void onMessageRead(Device device, int getState, LinkedList<Integer> compress);
    void onDataReceive(Device device, int[] data, int[] sweepPeriod, int[] averagingCnt);
    /**
     * The only member that returns a value, so a device can ask the view which chart mode it
     * shows.
     */
    int getChartMode();
}
