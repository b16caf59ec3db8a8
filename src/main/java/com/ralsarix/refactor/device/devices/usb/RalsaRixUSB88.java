/*
 * Describes the CD-Multi USB serial device: the constructor sets the CD_MULTI_88 type, and the
 * overrides report vendor 1155, product 22336 and a coefficient of 0 to the serial base class.
 */
package com.ralsarix.refactor.device.devices.usb;

import android.content.Context;

import com.ralsarix.refactor.device.devices.Device;

/**
 * Shares vendor 1155 and product 22336 with RalsaRixUSB33; only the device type and name
 * differ.
 */
public class RalsaRixUSB88 extends USBSerialBase {

    public RalsaRixUSB88(Context context) {
        super(context);
        setDeviceType(Device.DeviceType.CD_MULTI_88);
    }

    @Override
    public String getDeviceName() {
        return "CD-Multi";
    }

    @Override
    public float getCoeff() {
        return 0.0f;
    }

    @Override
    public int getProductID() {
        return 22336;
    }

    @Override
    public int getVendorID() {
        return 1155;
    }
}
