/*
 * Describes the Cyber Doctor USB audio device built on USBV4Device: the constructor sets the
 * CD_AUDIO type, and getCoeff returns -29 unless Config.FREE_VERSION_APP is set, in which case it
 * returns 0.
 */
package com.ralsarix.refactor.device.devices.usb;

import android.content.Context;

import com.ralsarix.app.main.Config;
import com.ralsarix.refactor.device.devices.Device;

public class RalsaRixUSBv4 extends USBV4Device {

    public RalsaRixUSBv4(Context context) {
        super(context);
        setDeviceType(Device.DeviceType.CD_AUDIO);
    }

    @Override
    public String getDeviceName() {
        return "Cyber Doctor USB";
    }

    @Override
    public float getCoeff() {
        if (!Config.FREE_VERSION_APP) {
            return -29;
        } else {
            return 0;
        }
    }
}
