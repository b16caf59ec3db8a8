package com.ralsarix.refactor.device;

import android.content.Context;
import android.preference.Preference;
import android.widget.Button;

import com.ralsarix.R;
import com.ralsarix.app.ActivityMainNew;
import com.ralsarix.app.NewSettingsActivity;
import com.ralsarix.refactor.device.protocol.LanManager;
import com.ralsarix.refactor.util.UDPServer;
import com.ralsarix.refactor.device.devices.LanDevice;
import com.ralsarix.refactor.widget.Matrix;
import com.ralsarix.refactor.widget.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CdMulti;
import standin.CdMultiLan;

import static com.ralsarix.TestSupport.field;
import static com.ralsarix.TestSupport.reset;
import static com.ralsarix.TestSupport.runUntil;
import static com.ralsarix.TestSupport.useWifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CD-Multi on the network, through the app's scan and the measuring screen. */
@RunWith(RobolectricTestRunner.class)
public class LanDeviceTest {

    private CdMultiLan lan;

    @After
    public void tearDown() throws Exception {
        if (lan != null)
            lan.close();
    }

    private ActivityMainNew startWithLanDevice() throws Exception {
        // The simulated device takes its name from the app's own string resource, which the first
        // test expects to read CD-Multi-33.
        lan = new CdMultiLan(new CdMulti(RuntimeEnvironment.getApplication().getString(R.string.cd_multi_33), 18));
        useWifi(reset(lan.getPort()));
        ActivityMainNew activity = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
        runUntil(() -> field(activity, "mCurrentDevice") instanceof LanDevice
                && ((LanDevice) field(activity, "mCurrentDevice")).isDeviceConnected(), 10000);
        return activity;
    }

    @Test
    public void scanFindsDeviceAndStartStopFillsMatrix() throws Exception {
        ActivityMainNew activity = startWithLanDevice();
        LanDevice device = field(activity, "mCurrentDevice");
        assertEquals("CD-Multi-33", device.getDevInfo().getName());
        // The scan result carries the announced name and the device's first port value.
        assertEquals("1", device.getDevInfo().getPort1());

        activity.findViewById(R.id.start).performClick();
        Matrix matrix = activity.findViewById(R.id.matrixView);
        Tile[][] tiles = field(matrix, "mTiles");
        // This device fills a 3 by 3 grid, and each of its tiles must read at least 1100.
        assertEquals(3, tiles.length);
        assertEquals(3, tiles[0].length);
        List<Double> history = field(activity, "baPoints");
        runUntil(() -> history.size() >= 3, 5000);
        for (Tile[] column : tiles)
            for (Tile tile : column)
                assertTrue((int) field(tile, "value") >= 1100);

        activity.findViewById(R.id.start).performClick();
        // After stopping, the last command the device received is stop_measure with its newline.
        runUntil(() -> !lan.device.isMeasuring(), 2000);
        assertEquals("stop_measure\n", lan.device.received.get(lan.device.received.size() - 1));
    }

    @Test
    public void deviceThatStopsAnsweringCannotConnect() throws Exception {
        ActivityMainNew activity = startWithLanDevice();
        activity.findViewById(R.id.start).performClick();
        List<Double> history = field(activity, "baPoints");
        runUntil(() -> history.size() >= 1, 5000);

        // Closing CdMultiLan mid-measure makes the screen drop its device. It shows a toast
        // starting "Can not connect" and puts the start button back to play.
        lan.close();
        runUntil(() -> field(activity, "mCurrentDevice") == null, 8000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can not connect"));
        assertEquals(activity.getString(R.string.play_title), ((Button) activity.findViewById(R.id.start)).getText());
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws Exception {
        reset(0);
        // Port 0 lets the system pick a free port.
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            UDPServer server = UDPServer.getInstance(Integer.toString(device.getLocalPort()), "127.0.0.1");
            List<byte[]> frames = new CopyOnWriteArrayList<>();
            server.addListener(new UDPServer.UDPServerListener() {
                public void receive(UDPServer s, String text, String from) { }
                public void receiveError(UDPServer s, String error) { }
                public void sendMesageError(UDPServer s, String error) { }
                public void receivePacket(UDPServer s, byte[] data, String from, int offset) { frames.add(data); }
            });
            server.sendMessage("start_measure\n");
            DatagramPacket command = new DatagramPacket(new byte[64], 64);
            // Receiving the start command gives the source address that the frames are sent back
            // to.
            device.receive(command);

            CdMulti readings = new CdMulti("CD-Multi-33", 18);
            byte[] good = readings.nextFrame();
            byte[] bad = readings.nextFrame();
            // Flipping the low bit of the last byte spoils the middle frame's checksum.
            bad[bad.length - 1] ^= 1;
            byte[] next = readings.nextFrame();
            for (byte[] frame : new byte[][]{good, bad, next})
                device.send(new DatagramPacket(frame, frame.length, command.getSocketAddress()));
            runUntil(() -> frames.size() >= 2, 3000);
            // The short pause gives a third frame time to arrive. The count of 2 then shows the
            // bad frame was dropped, not merely late.
            Thread.sleep(100);
            assertEquals(2, frames.size());
            // Listeners get bytes 5 to 24 of each good frame, in the order sent.
            assertArrayEquals(Arrays.copyOfRange(good, 5, 25), frames.get(0));
            assertArrayEquals(Arrays.copyOfRange(next, 5, 25), frames.get(1));
            server.stopServer();
        }
    }

    @Test
    public void listenerLeavingOnItsReplyLeavesTheReplyToTheOthers() throws Exception {
        reset(0);
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            UDPServer server = UDPServer.getInstance(Integer.toString(device.getLocalPort()), "127.0.0.1");
            List<String> replies = new CopyOnWriteArrayList<>();
            for (int i = 0; i < 2; i++)
                server.addListener(new UDPServer.UDPServerListener() {
                    public void receive(UDPServer s, String text, String from) {
                        // Each listener removes itself inside its own callback. Both must still
                        // get the reply, so removal during delivery cannot skip the other
                        // listener.
                        s.removeListener(this);
                        replies.add(text);
                    }
                    public void receiveError(UDPServer s, String error) { }
                    public void sendMesageError(UDPServer s, String error) { }
                    public void receivePacket(UDPServer s, byte[] data, String from, int offset) { }
                });
            server.sendMessage("init\n");
            DatagramPacket command = new DatagramPacket(new byte[64], 64);
            device.receive(command);
            device.send(new DatagramPacket("ok\n".getBytes(), 3, command.getSocketAddress()));
            // Waiting for both replies within 3 seconds is the whole check.
            runUntil(() -> replies.size() >= 2, 3000);
        }
    }

    @Test
    public void scanWithoutAnswerListsNothing() throws Exception {
        // a port where nothing answers
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Context context = reset(silent.getLocalPort());
            LanManager manager = LanManager.getInstance(context);
            // The server is pointed at a socket that never replies, and the scan must still call
            // back.
            manager.setUdpServerConfig("127.0.0.1", Integer.toString(silent.getLocalPort()));
            List<Object> result = new ArrayList<>();
            manager.scanDevices((type, devices) -> {
                result.add(type);
                result.add(devices);
            });
            runUntil(() -> !result.isEmpty(), 8000);
            // The callback reports the LAN manager type with an empty device list.
            assertEquals(DeviceManager.ManagerType.LAN, result.get(0));
            assertTrue(((List<?>) result.get(1)).isEmpty());
        }
    }

    @Test
    public void updateSendsChosenBusCodesAndRowsFollowReply() throws Exception {
        ActivityMainNew main = startWithLanDevice();
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        // The bus rows exist only once the settings screen has the LAN device, so the wait covers
        // that.
        runUntil(() -> settings.findPreference("lan_dev_selected1") != null, 5000);
        assertEquals("CD-Multi-33", settings.findPreference("lan_dev_selected1").getSummary());
        Preference bus2 = settings.findPreference("lan_dev_selected_dynamic2");
        assertEquals("None", bus2.getSummary());

        bus2.getOnPreferenceClickListener().onPreferenceClick(bus2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Power Sensor
        assertEquals("Power Sensor", bus2.getSummary());
        Preference update = settings.findPreference("lan_dev_selected_dynamic");
        // Update sends each bus's chosen code: bus 1 keeps 1, bus 2 takes 3 for Power Sensor, and
        // buses 3 and 4 send 0.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        // the reply, the device's new ports, is taken into the device's info and the rows
        LanDevice device = (LanDevice) DeviceManager.getInstance(main).getCurrentDevice();
        runUntil(() -> "3".equals(device.getDevInfo().getPort2()), 3000);
        // The command is set_cfg followed by tab-separated key='value' pairs, ending with a
        // newline.
        assertTrue(lan.device.received.contains("set_cfg\tbus_dev1='1'\tbus_dev2='3'\tbus_dev3='0'\tbus_dev4='0'\n"));
        assertEquals("3", lan.device.port(2));
        // The row keeps showing Power Sensor after the reply, since the reply's port 3 maps back
        // to that name.
        assertEquals("Power Sensor", bus2.getSummary());
    }
}
