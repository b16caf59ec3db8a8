/*
 * Matches every attached USB device by vendor and product id against each known USB device class,
 * and reports every match in one synchronous callback. A single attached device can give several
 * entries when more than one class accepts its ids. close acts on the device set through
 * setCurrrentDevice.
 */
package com.ralsarix.refactor.device.protocol;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSB33;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSB88;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSBv1;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSBv2;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSBv3;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSBv4;
import com.ralsarix.refactor.device.devices.usb.USBDevice;
import com.ralsarix.refactor.device.devices.usb.USBSerialBase;
import com.ralsarix.refactor.device.listener.OnScanComplete;

import java.util.ArrayList;

/**
 * Finds the known USB devices among those attached. CD-Multi and CD-Multi-33 share their ids, so
 * both are listed for one such device and the user picks.
 */
public class USBManager {

    private final Context context;
    private USBDevice mCurrentDevice;

    public USBManager(Context context) {
        this.context = context;
    }

    public void scanDevice(OnScanComplete listener) {
        ArrayList<Device> devices = new ArrayList<Device>();
        // Without a UsbManager the loop is skipped and the listener still gets an empty list.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                int[] ids = new int[]{usbDevice.getVendorId(), usbDevice.getProductId()};
                // Fresh instances for each attached device, so one USBDevice object is never bound
                // to two UsbDevices.
                USBDevice[] known = new USBDevice[]{new RalsaRixUSB33(context), new RalsaRixUSB88(context),
                        new RalsaRixUSBv1(context), new RalsaRixUSBv2(context), new RalsaRixUSBv3(context),
                        new RalsaRixUSBv4(context)};
                for (USBDevice device : known) {
                    // isEqual is given {vendorId, productId} in that order.
                    if (device.isEqual(ids)) {
                        device.setDevice(usbDevice);
                        devices.add(device);
                    }
                }
            }
        }
        // Called on the caller's thread before scanDevice returns, including when nothing was
        // found.
        listener.onScanComplete(DeviceManager.ManagerType.USB, devices);
    }

    public void setCurrrentDevice(USBDevice device) {
        mCurrentDevice = device;
    }

    /**
     * Ends the session of a chosen CD-Multi ("close").
     */
    public void close() {
        // Does nothing when no device is set, because null fails instanceof, and also for current
        // devices that are not USBSerialBase.
        if (mCurrentDevice instanceof USBSerialBase) {
            ((USBSerialBase) mCurrentDevice).close();
        }
    }
}
