/*
 * Stand-in for a USB bass meter and the native USB audio library that drives it, neither of which
 * can be had here: a Robolectric shadow of the app's USBDevice (registered, with its package
 * instrumented, in robolectric.properties) that takes the place of the library's native methods
 * the app calls, so the app's own USBDevice code runs unchanged. Once listening, it delivers a
 * frame every 10 ms until stopIO: one period of a 100 Hz sine at 44100 Hz, of the amplitude in
 * level, which a run or test sets.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ralsarix.refactor.device.devices.usb.USBDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(USBDevice.class)
public class BassMeter {

    /** The amplitude of the signal the meter picks up. */
    public static volatile int level = 1000;

    private volatile Thread io;

    /** Plugs a bass meter in, with one of the products 10502, 10694, 10672 or 10688. */
    public static UsbDevice plugIn(Context context, int productId, boolean permitted) {
        UsbDevice usbDevice = CdMultiUsb.build(2235, productId);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, permitted);
        return usbDevice;
    }

    @Implementation
    protected int onConnect(int deviceId, int fileDescriptor, byte[] rawDescriptors) {
        return 0;
    }

    @Implementation
    protected void onDisconnect(int deviceIndex) {
    }

    @Implementation
    protected String[] getInputs(int deviceIndex) {
        return new String[]{"Input 16 bit 1 ch, 48000 Hz", "Input 16 bit 2 ch, 44100 Hz"};
    }

    @Implementation
    protected void startIO(int deviceIndex, int channels, int samplerate, int bufferSize, boolean resetDevice) {
    }

    @Implementation
    protected long startListen(Object packetListener) {
        USBDevice.UsbPacketListener listener = (USBDevice.UsbPacketListener) packetListener;
        io = new Thread(() -> {
            while (io == Thread.currentThread()) {
                int[] samples = new int[441];
                int amplitude = level;
                for (int i = 0; i < samples.length; i++)
                    samples[i] = (int) Math.round(amplitude * Math.sin(2 * Math.PI * i / samples.length));
                listener.didRecieve(samples, new int[0], new int[0], samples.length);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "BassMeter");
        io.setDaemon(true);
        io.start();
        return 1;
    }

    @Implementation
    protected void stopIO() {
        io = null;
    }
}
