/*
 * Specializes LanDevice with device type CD_MULTI_88, set in the constructor, and the fixed name
 * "CD-Multi".
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;

public class RalsaRixLan88 extends LanDevice {

    public RalsaRixLan88(Context context) {
        super(context);
        setDeviceType(DeviceType.CD_MULTI_88);
    }

    @Override
    public String getDeviceName() {
        return "CD-Multi";
    }
}
