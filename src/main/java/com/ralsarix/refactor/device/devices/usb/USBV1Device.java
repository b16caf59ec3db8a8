/*
 * Identifies one USB model by vendor ID 2235 and product ID 10502 and supplies its corrections
 * file from the app assets.
 */
package com.ralsarix.refactor.device.devices.usb;

import android.content.Context;

import com.ralsarix.app.main.Config;

import java.io.IOException;
import java.io.InputStream;

public abstract class USBV1Device extends USBDevice {

    protected USBV1Device(Context context) {
        super(context);
    }

    @Override
    public InputStream getCorrectionsStream(Context context) {
        // The full build opens usb-bass-meter.txt and the free build default.txt; a failed open is
        // logged and returns null, so callers must handle null.
        try {
            if (!Config.FREE_VERSION_APP)
                return context.getAssets().open("usb-bass-meter.txt");
            else
                return context.getAssets().open("default.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getVendorID() {
        return 2235;
    }

    @Override
    public int getProductID() {
        return 10502;
    }
}
