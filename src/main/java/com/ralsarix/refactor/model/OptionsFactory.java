/*
 * Static lookup that takes a device mode type and returns Options.
 */
package com.ralsarix.refactor.model;

import com.ralsarix.refactor.device.devices.Device;

public class OptionsFactory {

    public static Options getOptions(Device.ModeType modeName) {
        return null;
    }

}
