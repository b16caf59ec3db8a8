/*
 * Stand-in for the USB link to a plugged-in stand-in device: a Robolectric shadow of
 * UsbDeviceConnection (registered in robolectric.properties). Commands written to the bulk out
 * endpoint go to the device, its replies are read from the bulk in endpoint; while it measures, a
 * frame is due every 50 ms. A read with nothing due waits out its timeout and returns -1, as a
 * device that has nothing to say.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@Implements(UsbDeviceConnection.class)
public class UsbConnection {

    private CdMulti device;
    private String serial;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long nextFrame;

    @Implementation
    protected void __constructor__(UsbDevice usbDevice) {
        device = CdMultiUsb.PLUGGED.get(usbDevice.getDeviceName());
        serial = "SN" + usbDevice.getDeviceName().hashCode();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected String getSerial() {
        return serial;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int getFileDescriptor() {
        return 100;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return new byte[]{18, 1, 0, 2, 0, 0, 0, 64};
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            String reply = device.answer(new String(buffer, offset, length, StandardCharsets.US_ASCII));
            synchronized (this) {
                pending.writeBytes(reply.getBytes(StandardCharsets.US_ASCII));
                nextFrame = System.currentTimeMillis() + 50;
            }
            return length;
        }
        byte[] data;
        synchronized (this) {
            data = pending.toByteArray();
            pending.reset();
        }
        if (data.length == 0) {
            long wait = nextFrame - System.currentTimeMillis();
            if (!device.isMeasuring() || wait > timeout) {
                sleep(timeout);
                return -1;
            }
            sleep(wait);
            nextFrame += 50;
            data = device.nextFrame();
        }
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        if (n < data.length) {
            synchronized (this) {
                byte[] rest = pending.toByteArray();
                pending.reset();
                pending.write(data, n, data.length - n);
                pending.writeBytes(rest);
            }
        }
        return n;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
