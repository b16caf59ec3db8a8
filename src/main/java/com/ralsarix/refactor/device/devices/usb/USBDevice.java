/*
 * Bridges an Android USB device to the native usbaudio library and forwards its audio packets to
 * the view listener. connect checks permission and opens the device, then hands the file
 * descriptor and raw descriptors to native onConnect. start picks an input, starts native IO once
 * and registers a listener that passes packets on only while the processing flag is set. stop and
 * start just toggle that synchronized flag, and disconnect tears down the native side and closes
 * the connection. Subclasses supply the vendor and product IDs that isEqual matches against.
 */
package com.ralsarix.refactor.device.devices.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.usb.base.USBDeviceBase;

public abstract class USBDevice extends USBDeviceBase {
    // The native USB audio library behind the native methods below.
    static {
        System.loadLibrary("usbaudio");
    }

    public USBDevice(Context context) {
        super(context);
    }

    public abstract int getVendorID();
    public abstract int getProductID();

    /**
     * startListen hands an instance of this to native code; the one built in start forwards each
     * didRecieve call to the view listener.
     */
    public interface UsbPacketListener {
        public void didRecieve(int[] data, int[] data_x, int[] data_y, int size);
    }
    public native int getLatencyMs();
    public native int[] getLatestAudio(int nPoints);
    public native float setVolume(int deviceIndex, int chan, int scope, float vol);
    public native boolean setMute(int deviceIndex, int chan, int scope, boolean muted);
    public native int setChartMode(int mode);
    public native String[] getConfigurationInfo(int deviceIndex);
    public native void setConfiguration(int deviceIndex, int conf);
    public native int[] getIOOptionsInt(int deviceIndex);
    public native String[] getIOOptionsString(int deviceIndex);
    public native void getIOOptions(int deviceIndex, int scope, int index);
    public native void getIOOptionsEnd();
    public native String[] getUSBAudioDeviceInfo(int deviceIndex);
    public native String[]getOutputs(int deviceIndex);
    public native String[] getInputs(int deviceIndex);
    public native void startIO(int deviceIndex, int channels, int samplerate, int bufferSize, boolean resetDevice);
    public native void stopIO();
    public native float[] getPathInfo(int deviceIndex, int path);
    public native long startListen(Object packetListener);
    private native int onConnect(int deviceId,  int fileDescriptor, byte[]rawDescriptors);
    private native void onDisconnect(int deviceIndex);

    Boolean m_isClosing = false;
    Boolean m_isProcessing = false;
    Boolean m_isConnected = false;
    Boolean m_deviceStart = false;
    /**
     * Kept after a successful onConnect so that disconnect can close it; null while not connected.
     */
    UsbDeviceConnection m_connection = null;

    @Override
    public void start(int inputType) {
        // A start while already processing is ignored.
        if(isProcessing())
            return;
        // Native setup runs only on the first start after connect or disconnect; later starts just
        // set the flag again, so stopped IO resumes without reopening inputs.
        if(m_deviceStart == false) {
            final int deviceIndex = m_device.getDeviceId();

            String[] in = getInputs(deviceIndex);
            // Stays 0 when no input matches or the list is empty. For example, with inputs "Input
            // 24 bit 2 ch, 48000 Hz" and "input 16 bit 2 ch, 44100 Hz", the case-insensitive match
            // picks index 1.
            int inchange = 0;

            // Prefer the 16-bit stereo 44.1 kHz input, otherwise use the first one
            String inOptFind = String.format("Input 16 bit %d ch, 44100 Hz", 2);

            for (int i = 0; i < in.length; i++) {
                if (in[i].equalsIgnoreCase(inOptFind)) {
                    inchange = i;
                    break;
                }
            }
            // The chosen input index is passed in the channels argument position, with -1 for
            // sample rate and buffer size.
            startIO(deviceIndex, inchange, -1, -1, false);
            startListen(new UsbPacketListener() {
                @Override
                public void didRecieve(int[] data, int[] data_x, int[] data_y, int size) {
                    // Packets that arrive after stop are dropped, not queued.
                    if (isProcessing()) {
                        getDeviceToViewListener().onDataReceive(USBDevice.this, data, data_x, data_y);
                    }
                }
            });


            // Set before startLoop so that the next start skips the native setup.
            m_deviceStart = true;
            startLoop();
        }else{
            startLoop();
        }
    }

    @Override
    public void hold() {}

    @Override
    public void stop() {
        // Only the flag is cleared: native IO keeps running and the listener discards packets
        // until start sets it again. disconnect is the full teardown.
        stopLoop();
    }

    @Override
    public void setReady(boolean isDataReceived)
    {

    }

    @Override
    public void connect() {
        // A missing USB service makes connect return without notifying the listener.
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }

        // Both a missing permission and a failed openDevice are reported as a permission request.
        if (!usbManager.hasPermission(m_device)) {
            getDeviceToViewListener().onRequestPermissions(this);
            return;
        }

        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(m_device);
        if (usbDeviceConnection == null) {
            getDeviceToViewListener().onRequestPermissions(this);
            return;
        }
        // The file descriptor and raw descriptors go to native code. The connection is kept until
        // disconnect, or closed here when native code refuses it.
        m_connection = usbDeviceConnection;
        int res = onConnect(m_device.getDeviceId(), usbDeviceConnection.getFileDescriptor(), usbDeviceConnection.getRawDescriptors());
        // Results 0, 1 and 3 set m_isConnected. Result 2 reports CONNECTED but leaves
        // m_isConnected false, so isDeviceConnected returns false. Any other result closes the
        // connection and reports onCannotConnect.
        switch (res) {
            case 0: {
                m_isConnected = true;
                getDeviceToViewListener().onStateChanged(this, Device.DeviceState.CONNECTED.ordinal());
                break;
            }
            case 1: {
                m_isConnected = true;
                getDeviceToViewListener().onStateChanged(this, Device.DeviceState.CONNECTED.ordinal());
                break;
            }
            case 2: {
                getDeviceToViewListener().onStateChanged(this, Device.DeviceState.CONNECTED.ordinal());
                break;
            }
            case 3: {
                m_isConnected = true;
                getDeviceToViewListener().onStateChanged(this, Device.DeviceState.CONNECTED.ordinal());
                break;
            }
            default: {
                usbDeviceConnection.close();
                m_connection = null;
                getDeviceToViewListener().onCannotConnect(this);
                break;
            }
        }
    }

    @Override
    public void disconnect() {
        // Clearing m_deviceStart makes the next start redo the native setup. The loop flag is
        // cleared before stopIO so that late packets are dropped, and the connection is closed
        // only after native onDisconnect.
        m_deviceStart = m_isConnected = false;
        stopLoop();
        stopIO();

        if(m_device!= null)
            onDisconnect(m_device.getDeviceId());
        if (m_connection != null) {
            m_connection.close();
            m_connection = null;
        }
    }

    @Override
    public boolean isDeviceConnected() {
        return m_isConnected;
    }

    /**
     * Expects an int array of vendor then product ID; {1155, 22336} matches any subclass reporting
     * those values. A null, short or non-int-array argument throws inside the try and yields
     * false.
     */
    @Override
    public boolean isEqual(Object params) {
        try {
            int[] _params = (int[])params;
            if(_params[0] == getVendorID() && _params[1] == getProductID()){
                return true;
            }
        } catch(Exception ex){
            return false;
        }

        return false;
    }

    /**
     * The flag is read and written under the object's lock so that the packet callback sees
     * changes made by start, stop and disconnect.
     */
    void startLoop() {
        synchronized (this) {
            m_isProcessing = true;
        }
    }

    void stopLoop() {
        synchronized (this) {
            m_isProcessing = false;
        }
    }

    boolean isProcessing() {
        synchronized (this) {
            return m_isProcessing;
        }
    }
}
