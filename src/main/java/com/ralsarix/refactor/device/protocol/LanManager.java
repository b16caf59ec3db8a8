/*
 * Finds LAN devices over UDP as a two-step exchange. scanDevices sends "init". The first reply is
 * matched against the known LAN classes, and if any match, "get_cfg" is sent. The second reply
 * loads port info into each match. finishScan then reports the list. mScanListener and mFound hold
 * the scan state: a null listener means no scan is running, and a null mFound means the "init"
 * reply is still awaited. setUdpServerConfig must run before scanDevices, because scanDevices uses
 * udpServer directly.
 */
package com.ralsarix.refactor.device.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.LanDevice;
import com.ralsarix.refactor.device.devices.RalsaRixLan88;
import com.ralsarix.refactor.device.listener.OnScanComplete;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.util.UDPServer;

import java.util.ArrayList;

/**
 * Finds the CD-Multi on the network through UDPServer: "init" is answered with the device's info,
 * "get_cfg" with its ports. Each LAN class whose name matches is listed, on the main thread; the
 * list is empty when nothing answers.
 */
public class LanManager implements UDPServer.UDPServerListener {

    /**
     * Lazily created singleton, not synchronized; it keeps the first Context it is given.
     */
    private static LanManager instance;
    private final Context context;
    /**
     * Every reply and error is handled through this main-thread handler, so the scan state is read
     * and changed on one thread only, whatever thread UDPServer calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UDPServer udpServer;
    private Device mLanDevice;
    private OnScanComplete mScanListener;
    private ArrayList<Device> mFound;

    private LanManager(Context context) {
        this.context = context;
    }

    public static LanManager getInstance(Context context) {
        if (instance == null) {
            instance = new LanManager(context);
        }
        return instance;
    }

    public void setUdpServerConfig(String address, String port) {
        udpServer = UDPServer.getInstance(port, address);
    }

    public void scanDevices(OnScanComplete listener) {
        mScanListener = listener;
        // A new scan drops any list left over from a scan that never finished.
        mFound = null;
        udpServer.addListener(this);
        udpServer.startServer();
        udpServer.sendMessage("init\n");
    }

    public void setLanDevice(Device device) {
        mLanDevice = device;
    }

    @Override
    public void receive(UDPServer server, final String receivedText, String from) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Replies that arrive after finishScan are ignored.
                if (mScanListener == null)
                    return;
                if (mFound == null) {
                    // the answer to "init": the device's info
                    mFound = new ArrayList<Device>();
                    String name = SettingsManager.paramByStringId(receivedText, "dev_name");
                    // New candidate objects are built for each "init" reply, and each one's
                    // isEqual decides on the reported dev_name; both may match and be listed.
                    for (LanDevice device : new LanDevice[]{new LanDevice(context), new RalsaRixLan88(context)}) {
                        if (device.isEqual(name)) {
                            device.setDevInfoByString(receivedText);
                            mFound.add(device);
                        }
                    }
                    // When no class matches, the code falls through to finishScan and reports an
                    // empty list.
                    if (!mFound.isEmpty()) {
                        udpServer.startServer();
                        udpServer.sendMessage("get_cfg\n");
                        return;
                    }
                } else {
                    // the answer to "get_cfg": the ports
                    for (Device device : mFound) {
                        ((LanDevice) device).getDevInfo().loadPortsInfo(receivedText);
                    }
                }
                finishScan();
            }
        });
    }

    @Override
    public void receiveError(UDPServer server, String errorStr) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An error ends a running scan. If it comes after the "init" reply, the matched
                // devices are reported without their ports.
                if (mScanListener != null)
                    finishScan();
            }
        });
    }

    @Override
    public void sendMesageError(UDPServer server, String errorStr) {
        receiveError(server, errorStr);
    }

    @Override
    public void receivePacket(UDPServer server, byte[] data, String from, int offset) {
    }

    /**
     * Unregisters from the server and clears the state before calling the listener, so the
     * listener may start a new scan straight away.
     */
    private void finishScan() {
        udpServer.removeListener(this);
        OnScanComplete listener = mScanListener;
        ArrayList<Device> found = mFound == null ? new ArrayList<Device>() : mFound;
        mScanListener = null;
        mFound = null;
        listener.onScanComplete(DeviceManager.ManagerType.LAN, found);
    }
}
