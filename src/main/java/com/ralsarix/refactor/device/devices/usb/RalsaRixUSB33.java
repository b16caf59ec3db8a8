package com.ralsarix.refactor.device.devices.usb;

import android.content.Context;

import com.ralsarix.refactor.device.devices.Device;

/**
 * Matches the same vendor and product IDs as RalsaRixUSB88, so isEqual cannot tell the two
 * apart.
 */
public class RalsaRixUSB33 extends USBSerialBase {

    public RalsaRixUSB33(Context context) {
        super(context);
        setDeviceType(Device.DeviceType.CD_MULTI_33);
    }

    @Override
    public String getDeviceName() {
        return "CD-Multi-33";
    }

    @Override
    public float getCoeff() {
        // Multi devices apply no coefficient.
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
