package com.ralsarix.refactor.device.devices;

/**
 * IDs of all connected device
 */
public class DeviceIDs {

    /** The demo devices. */
    public final static int DEMO = 0;

    /** The USB bass meter devices. */
    public final static int USB_BASS_METER = 1;
    
}
