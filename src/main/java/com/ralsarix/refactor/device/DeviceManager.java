/*
 * Keeps one shared registry of the devices found by USB and LAN scans and of the device currently
 * in use. scanDevices clears the list and starts the USB scan when the API level allows it,
 * otherwise the LAN scan. The managers report back through onScanComplete, which starts a LAN scan
 * only when USB found nothing. Once both flags are set, it hands the gathered list to the caller's
 * listener. Choosing a current device passes it on to the matching protocol manager, and
 * getCurrentDevice falls back to a FakeDevice when none is set.
 */
package com.ralsarix.refactor.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.FakeDevice;
import com.ralsarix.refactor.device.devices.usb.USBDevice;
import com.ralsarix.refactor.device.listener.InitBTListener;
import com.ralsarix.refactor.device.listener.OnScanComplete;
import com.ralsarix.refactor.device.protocol.BTManager;
import com.ralsarix.refactor.device.protocol.LanManager;
import com.ralsarix.refactor.device.protocol.USBManager;
import com.ralsarix.refactor.util.SettingsManager;

import java.util.ArrayList;

public class DeviceManager implements OnScanComplete {

    public enum ManagerType {
        DEVICE, USB, BT, LAN
    }

    private BTManager btManager;
    private USBManager usbManager;
    private LanManager lanManager;
    private Device mCurrentDevice;
    private Context context;
    private ArrayList<Device> deviceList;
    /**
     * The first caller's context is kept for the instance's whole life; contexts passed on later
     * calls are ignored.
     */
    private static DeviceManager instance;
    private static String TAG = DeviceManager.class.getSimpleName();
    private OnScanComplete mScanListener;
    private boolean isBTScanned = false;
    private boolean isUSBScanned = false;
    private boolean isLANScanned = false;

    private DeviceManager(Context context) {
        init(context);
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    private void init(Context context) {
        this.context = context;
        deviceList = new ArrayList<Device>();
        lanManager = LanManager.getInstance(context);
        btManager = BTManager.getInstance(context);
        // usbManager stays null below API 12 (HONEYCOMB_MR1), so scanDevices and close check the
        // same condition before using it.
        if(isUSBCompatible()){
            usbManager = new USBManager(context);
        }
    }

    private boolean isUSBCompatible() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public void initBT(Activity activity, InitBTListener listener) {
        btManager.initBT(activity, listener);
    }

    public void scanDevices(OnScanComplete l) {
        try {
            mScanListener = l;
            deviceList = new ArrayList<>();
            if (isUSBCompatible()) {
                isUSBScanned = false;
                usbManager.scanDevice(this);
            } else {
                // Without USB support the USB flag is set at once, so the LAN callback alone
                // completes the scan.
                isUSBScanned = true;
                isLANScanned = false;
                lanManager.setUdpServerConfig(SettingsManager.getLan(context), SettingsManager.getLanPort(context));
                lanManager.scanDevices(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            // A scan that could not start still ends, with what was found.
            l.onScanComplete(ManagerType.DEVICE, deviceList);
        }
        // Runs as soon as the scans are started and picks the first device found so far, or null;
        // devices reported later through onScanComplete do not change the current device.
        initCurrentDevice();
    }



    private void initCurrentDevice() {
        if(deviceList.size()>0){
            setCurrentDevice(deviceList.get(0));
        }else {
            setCurrentDevice(null);
        }
    }

    /**
     * Matches the exact runtime class, so an instance of a subclass does not count, and reports
     * absence by throwing.
     */
    private Device getDevice(Class<?> deviceClass) throws ClassNotFoundException {
        for(Device device : deviceList){
            if(device.getClass().equals(deviceClass)){
                return device;
            }
        }
        throw new ClassNotFoundException();
    }

    /**
     * When no device is set, a new FakeDevice is built on every call, so callers do not share one
     * object.
     */
    public Device getCurrentDevice() {
        if (mCurrentDevice != null)
            return mCurrentDevice;
        else {
            return new FakeDevice(context);
        }
    }

    /**
     * Both name arrays follow deviceList order, so index i in either refers to deviceList.get(i).
     */
    public CharSequence[] getDeviceNamesList() {
        int size = deviceList.size();
        CharSequence[] names = new CharSequence[size];
        for (int i = 0; i < size; i++) {
            names[i] = deviceList.get(i).getDeviceName();
        }
        return names;
    }

    public CharSequence[] getDeviceClassNamesList() {
        int size = deviceList.size();
        CharSequence[] names = new CharSequence[size];
        for (int i = 0; i < size; i++) {
            names[i] = deviceList.get(i).getClass().getSimpleName();
        }
        return names;
    }

    /**
     * If two devices share a class, the first one in list order is returned; an unknown name gives
     * null.
     */
    public Device getDeviceByClassName(String selectedDevice) {
        for(Device device : deviceList){
            if(device.getClass().getSimpleName().equals(selectedDevice)){
                return device;
            }
        }
        return null;
    }

    public void setCurrentDevice(Device newCurrentDevice) {
        this.mCurrentDevice = newCurrentDevice;
        Log.d(TAG, "Set current device: " + (mCurrentDevice == null ? "null" : mCurrentDevice.getDeviceName()));
        // Clearing the device leaves the USB and LAN managers holding whatever device they were
        // last given.
        if (mCurrentDevice == null) {
            return;
        }

        switch (mCurrentDevice.getProtocolType()) {
            case USB:
                usbManager.setCurrrentDevice((USBDevice) mCurrentDevice);
                break;
            case LAN:
                lanManager.setLanDevice(mCurrentDevice);
                break;
            // BT and any other protocol type are not passed to a manager here.
            default:
                break;
        }
    }

    public void close() {
        // Only the USB manager is closed; the LAN and BT managers are left as they are.
        if(isUSBCompatible()){
            usbManager.close();
        }
    }

    @Override
    public void onScanComplete(ManagerType type, ArrayList<Device> list) {
        // Example: a USB scan returning nothing starts the LAN scan, and the later LAN callback
        // sets the second flag and triggers the report.
        if (type.equals(ManagerType.USB)) {
            isUSBScanned = true;
            // USB devices found: the LAN scan is skipped
            if(list.size()>0) {
                isLANScanned = true;
            }else {
                isLANScanned = false;
                lanManager.setUdpServerConfig(SettingsManager.getLan(context), SettingsManager.getLanPort(context));
                lanManager.scanDevices(this);
            }
        } else if (type.equals(ManagerType.LAN)) {
            isLANScanned = true;
        }

        deviceList.addAll(list);
        if (isUSBScanned && isLANScanned) {
            Log.d(TAG, "OnScanComplete on device: " + type.toString());
            // The caller receives deviceList itself rather than a copy; the next scanDevices
            // replaces the field with a new list, so that reference keeps the earlier results.
            mScanListener.onScanComplete(ManagerType.DEVICE, deviceList);
        }

    }

}
