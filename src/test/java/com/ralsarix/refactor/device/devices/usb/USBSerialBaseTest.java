/*
 * Runs the USB CD-Multi device classes against a simulated sensor plugged into Robolectric's
 * UsbManager, covering scanning, the permission request and its answer, connecting, and streaming
 * frames into the main activity's matrix and history. A dynamic proxy of DeviceToView records what
 * a device reports in the shared calls and frames lists, and connected() wires one up before
 * connecting. Tests that launch ActivityMainNew read its private state through field() and wait
 * with runUntil for connection and data instead of asserting at once. JUnit makes a new instance
 * for each test, so both lists start empty in every test.
 */
package com.ralsarix.refactor.device.devices.usb;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ralsarix.R;
import com.ralsarix.app.ActivityMainNew;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.listener.DeviceToView;
import com.ralsarix.refactor.device.protocol.USBManager;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.widget.Matrix;
import com.ralsarix.refactor.widget.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CdMulti;
import standin.CdMultiUsb;

import static com.ralsarix.TestSupport.field;
import static com.ralsarix.TestSupport.reset;
import static com.ralsarix.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CD-Multi on USB: scan, permission, connect and measure. */
@RunWith(RobolectricTestRunner.class)
public class USBSerialBaseTest {

    /** The names of the calls a device makes to its view, and the frames it reports. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * CopyOnWriteArrayList lets the test read these lists while the proxy adds to them; each entry
     * is a copy of the list passed to onMessageRead, so later changes to that list cannot alter a
     * recorded frame.
     */
    private final List<List<Integer>> frames = new CopyOnWriteArrayList<>();

    /**
     * Every view call is logged by method name, whatever its arguments.
     */
    private DeviceToView recordingView() {
        return (DeviceToView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DeviceToView.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("onMessageRead"))
                        frames.add(new ArrayList<>((List<Integer>) args[2]));
                    // A view method returning int answers 3, and every other method gets null.
                    return method.getReturnType() == int.class ? 3 : null;
                });
    }

    /**
     * The action of the app's permission PendingIntent and receiver: the tests look for receivers
     * filtering on it and send it themselves to play the system's answer.
     */
    private static final String PERMISSION = "com.ralsarix.app.USB_PERMISSION";

    /** Registers receivers as the app's target SDK demands: each with RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. */
    @Before
    public void checkReceiverFlags() {
        // This makes Robolectric fail any registerReceiver call that lacks an export flag; the
        // property is JVM-wide, so the After method clears it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
    }

    @After
    public void stopCheckingReceiverFlags() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /** How many receivers wait for a USB permission answer. */
    private static long permissionReceivers(Context context) {
        // After a permission answer, 0 shows that the app has unregistered its permission
        // receiver.
        return shadowOf((Application) context).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(PERMISSION)).count();
    }

    /**
     * The device is plugged in already permitted, so no request is made, and the listener is
     * attached before connect so that calls made while connecting are recorded.
     */
    private RalsaRixUSB88 connected(Context context, CdMulti device) throws Exception {
        RalsaRixUSB88 usb = new RalsaRixUSB88(context);
        usb.setDevice(CdMultiUsb.plugIn(context, device, true));
        usb.setDeviceToViewListener(recordingView());
        usb.connect();
        runUntil(usb::isDeviceConnected, 5000);
        return usb;
    }

    @Test
    public void scanListsBothCdMultiClassesForTheirIdsOnly() throws Exception {
        Context context = reset(0);
        UsbDevice plugged = CdMultiUsb.plugIn(context, new CdMulti("CD-Multi", 128), true);
        List<Device> found = new ArrayList<>();
        new USBManager(context).scanDevice((type, devices) -> found.addAll(devices));
        // One plugged sensor (vendor 1155, product 22336) yields a RalsaRixUSB33 and then a
        // RalsaRixUSB88, and the second one wraps the very UsbDevice that was plugged in.
        assertEquals(2, found.size());
        assertTrue(found.get(0) instanceof RalsaRixUSB33);
        assertTrue(found.get(1) instanceof RalsaRixUSB88);
        assertSame(plugged, ((USBDevice) found.get(1)).getDevice());

        // After unplugging, a fresh scan must find nothing, so only present devices are listed.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(plugged);
        found.clear();
        new USBManager(context).scanDevice((type, devices) -> found.addAll(devices));
        assertTrue(found.isEmpty());
    }

    @Test
    public void measuringScreenConnectsStreamsAndCloses() throws Exception {
        Context context = reset(0);
        // Choosing RalsaRixUSB88 in settings before launch makes it the class the activity is
        // expected to create for the plugged sensor.
        SettingsManager.setDevice(context, "RalsaRixUSB88");
        CdMulti device = new CdMulti("CD-Multi", 128);
        CdMultiUsb.plugIn(context, device, true);
        ActivityController<ActivityMainNew> controller = Robolectric.buildActivity(ActivityMainNew.class).setup();
        ActivityMainNew activity = controller.get();
        runUntil(() -> field(activity, "mCurrentDevice") instanceof RalsaRixUSB88
                && ((Device) field(activity, "mCurrentDevice")).isDeviceConnected(), 8000);

        // The first click starts measuring, and the second click below stops it, which the sensor
        // shows when isMeasuring turns false.
        activity.findViewById(R.id.start).performClick();
        List<Double> history = field(activity, "baPoints");
        runUntil(() -> history.size() >= 3, 5000);
        Tile[][] tiles = field((Matrix) activity.findViewById(R.id.matrixView), "mTiles");
        // A 128-byte block holds 64 16-bit readings, shown as an 8 x 8 grid; every reading is at
        // least 3600, which shows as at least 1100, so no tile may be 0.
        assertEquals(8, tiles.length);
        for (Tile[] column : tiles)
            for (Tile tile : column)
                assertTrue((int) field(tile, "value") >= 1100);

        activity.findViewById(R.id.start).performClick();
        runUntil(() -> !device.isMeasuring(), 3000);

        // Destroying the activity must make the device send "close\n" to the sensor.
        activity.finish();
        controller.pause().stop().destroy();
        runUntil(() -> device.received.contains("close\n"), 3000);
    }

    @Test
    public void deviceConnectsOncePermissionIsGranted() throws Exception {
        Context context = reset(0);
        UsbDevice plugged = CdMultiUsb.plugIn(context, new CdMulti("CD-Multi", 128), false);
        ActivityMainNew activity = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
        runUntil(() -> field(activity, "mCurrentDevice") instanceof USBSerialBase, 5000);
        Device device = field(activity, "mCurrentDevice");
        // Without permission the device stays unconnected; the FLAG_NO_CREATE lookup below returns
        // only an existing PendingIntent, so non-null proves the app made one with request code
        // 101, this action and its own package.
        assertTrue(!device.isDeviceConnected());

        // the answer can come only from this app
        assertNotNull(PendingIntent.getBroadcast(context, 101, new Intent(PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(plugged);
        // Permission is granted in UsbManager first, then this broadcast plays the system's
        // answer: the device must connect and the receiver must be gone.
        context.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        runUntil(device::isDeviceConnected, 5000);
        assertEquals(0, permissionReceivers(context));
    }

    @Test
    public void deniedPermissionConnectsNothingAndIsNotAskedAgain() throws Exception {
        Context context = reset(0);
        CdMultiUsb.plugIn(context, new CdMulti("CD-Multi", 128), false);
        ActivityMainNew activity = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
        // A registered receiver shows the permission request is out before the denial is sent.
        runUntil(() -> permissionReceivers(context) > 0, 5000);

        context.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Idling the main looper delivers the broadcast to the receiver before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, permissionReceivers(context));
        assertFalse(((Device) field(activity, "mCurrentDevice")).isDeviceConnected());
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws Exception {
        Context context = reset(0);
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        // Every second frame sent (index 1, 3, 5…) gets bit 0 of its last byte flipped; that byte
        // is the sum's high byte, so the sum is off by 256.
        CdMulti device = new CdMulti("CD-Multi", 128) {
            @Override
            public synchronized byte[] nextFrame() {
                byte[] frame = super.nextFrame();
                // Before the add, sent.size() is this frame's index.
                if (sent.size() % 2 == 1)
                    frame[frame.length - 1] ^= 1;
                sent.add(frame);
                return frame;
            }
        };
        RalsaRixUSB88 usb = connected(context, device);
        usb.start(3);
        runUntil(() -> frames.size() >= 3, 5000);
        usb.stop();
        runUntil(() -> !device.isMeasuring(), 3000);
        // only the frames sent with their right sum, in order
        for (int i = 0; i < frames.size(); i++) {
            // Delivered frame i must be sent frame 2i, the i-th of the unaltered frames.
            byte[] frame = sent.get(2 * i);
            // The first reading sits little-endian at bytes 5 and 6, after "data" and the channel
            // byte: 3600 is 0x10, 0x0E, giving 16 + 14 * 256 = 3600, and readings below 32768 need
            // no mask on the high byte.
            assertEquals((frame[5] & 0xFF) | (frame[6] << 8), (int) frames.get(i).get(0));
        }
    }

    @Test
    public void deviceAnsweringNoInitIsInitialisedAgainAndStreams() throws Exception {
        Context context = reset(0);
        CdMulti device = new CdMulti("CD-Multi", 128);
        RalsaRixUSB88 usb = connected(context, device);
        // Calling answer directly clears the sensor's init, so later commands other than init get
        // "no init\n"; it also logs "close\n" in received.
        device.answer("close\n");

        usb.start(3);
        runUntil(() -> frames.size() >= 1, 5000);
        usb.stop();
        // Two inits: the one made while connecting and one after the "no init" reply; a first
        // frame of 64 readings then shows streaming resumed.
        assertEquals(2, device.received.stream().filter("init\n"::equals).count());
        assertEquals(64, frames.get(0).size());
    }
}
