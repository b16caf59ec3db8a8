package com.ralsarix.refactor.device.devices.usb.base;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.ralsarix.refactor.device.devices.Device;

/**
 * A device attached over USB, bound to the UsbDevice the scan found for it.
 */
public abstract class USBDeviceBase extends Device {

    protected UsbDevice m_device;

    public USBDeviceBase(Context context) {
        super(context);
    }

    public UsbDevice getDevice() {
        return m_device;
    }

    public void setDevice(UsbDevice device) {
        m_device = device;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.USB;
    }
}
