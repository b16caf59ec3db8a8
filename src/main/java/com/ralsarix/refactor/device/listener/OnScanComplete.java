package com.ralsarix.refactor.device.listener;

import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;

import java.util.ArrayList;

/**
 * Told once a scan of the given kind has finished, with the devices it found.
 */
public interface OnScanComplete {
    void onScanComplete(DeviceManager.ManagerType managerType, ArrayList<Device> devices);
}
