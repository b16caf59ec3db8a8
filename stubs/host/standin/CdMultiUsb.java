/*
 * Stand-in for a CD-Multi sensor on USB (vendor 1155, product 22336), which can't be had here:
 * plugs the device into Robolectric's UsbManager, with interface 1 holding the two bulk endpoints
 * (0 out, 1 in) the app talks through. UsbConnection, the shadow of the connection, answers on
 * them.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class CdMultiUsb {

    /** The devices behind the plugged-in USB devices, by device name. */
    static final Map<String, CdMulti> PLUGGED = new HashMap<String, CdMulti>();

    private static int count;

    /** Plugs a device in; its block size is that of the class the app will use (18 or 128). */
    public static UsbDevice plugIn(Context context, CdMulti device, boolean permitted) {
        UsbDevice usbDevice = build(1155, 22336);
        PLUGGED.put(usbDevice.getDeviceName(), device);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, permitted);
        return usbDevice;
    }

    /** A USB device with the given ids and two interfaces, the second holding a bulk out and a bulk in endpoint. */
    static UsbDevice build(int vendorId, int productId) {
        UsbInterface[] list = new UsbInterface[2];
        for (int i = 0; i < 2; i++)
            list[i] = new UsbInterface(i, 0, "interface " + i, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        list[0].setEndpoints(new UsbEndpoint[0]);
        list[1].setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "configuration", 0, 50);
        configuration.setInterfaces(list);
        return new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vendorId, productId, 0, 0, 0, "Ralsarix",
                "device " + productId, "1.0", new UsbConfiguration[]{configuration}, "SN" + count,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + count;
                    }
                });
    }
}
