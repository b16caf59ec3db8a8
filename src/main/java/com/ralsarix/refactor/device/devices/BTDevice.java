/*
 * Runs a Device over a Bluetooth RFCOMM link. connect() starts a ConnectThread that opens the
 * socket with up to two attempts. On success it hands the socket to connected(), which starts a
 * ConnectedThread and reports CONNECTED. The ConnectedThread loop sends any queued command code,
 * reads bytes while running, and turns four-hex-digit frames ending in "\n\r" into samples.
 * start() and stop() only queue a command in an AtomicInteger that the loop consumes, and every
 * state change goes through setState, which notifies the view listener.
 */
package com.ralsarix.refactor.device.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.ralsarix.refactor.device.protocol.BTManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BTDevice extends Device {

    private final static String TAG = "BTDevice";

    private BTManager mBTManager;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    private BluetoothDevice mRemoteDevice;
    private BluetoothDevice mCurrentDevice;

    private String address;

    /**
     * Holds a DeviceState ordinal; it is written both by callers and by the worker threads through
     * connectionLost, connectionFailed and connected.
     */
    public int mState;

    public BTDevice(Context context) {
        super(context);
        mBTManager = BTManager.getInstance(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BT;
    }

    public boolean isDeviceConnected() {
        // State is kept as an int, so it is compared by ordinal rather than by enum identity.
        return getState() == DeviceState.CONNECTED.ordinal();
    }

    /**
     * Compares the device name with o, ignoring case; a null or non-String o, or a null name,
     * throws inside the try and yields false.
     */
    public boolean isEqual(Object o) {
        try {
            return getDeviceName().toLowerCase().equals(((String) o).toLowerCase());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only queues START when CONNECTED; the ConnectedThread writes it on its next pass, which also
     * sets its running flag.
     */
    public void start(int signal) {
        if (getState() == DeviceState.CONNECTED.ordinal()) {
            connectedThread.writeCommand(Command.START);
        } else {
            Log.d(TAG, "onStart state not equal CONNECTED, state = " + getState());
        }
    }

    /**
     * When not CONNECTED this does nothing, with no log.
     */
    public void stop() {
        if (getState() == DeviceState.CONNECTED.ordinal()) {
            connectedThread.writeCommand(Command.STOP);
        }
    }

    public void hold() {
    }

    /**
     * Any existing reader is always cancelled, but a pending ConnectThread is cancelled only when
     * the state says CONNECTING. A fresh ConnectThread is then started.
     */
    public void connect() {

        // Resolved again from the current address on every call, so a changed address takes effect
        // here.
        mRemoteDevice = mBTManager.getBluetoothAdapter().getRemoteDevice(getAddress());

        if (mState == DeviceState.CONNECTING.ordinal()) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectThread = new ConnectThread(mRemoteDevice);
        connectThread.start();

        setState(DeviceState.CONNECTING.ordinal());
    }

    public void disconnect() {

        // A pending attempt and a connected link are both torn down, and the state is always reset
        // to UNKNOWN.
        if (connectedThread != null || connectThread != null) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            if (connectedThread != null) {
                // Written here, since the socket is closed before the thread's next pass.
                connectedThread.write(Device.getCommandByCode(Command.STOP.ordinal()));
                connectedThread.cancel();
                connectedThread = null;
            }
        }

        setState(DeviceState.UNKNOWN.ordinal());
    }

    public int getState() {
        return mState;
    }

    /**
     * The listener gets the new state before mState is stored, so a listener calling getState()
     * still sees the previous value, and the log prints the old state too.
     */
    public void setState(int state) {
        Log.d(TAG, "State setted " + getState());
        getDeviceToViewListener().onStateChanged(this, state);
        mState = state;
    }

    /**
     * Reached from the ConnectedThread when a read throws IOException, so the listener is called
     * on that thread.
     */
    private void connectionLost() {
        Log.d(TAG, "Connection lost");
        setState(DeviceState.UNKNOWN.ordinal());
        getDeviceToViewListener().onDisconnect(this);
    }

    /**
     * Reached from the ConnectThread after both connect attempts fail.
     */
    private void connectionFailed() {
        Log.d(TAG, "Connection failed");
        setState(DeviceState.UNKNOWN.ordinal());
        getDeviceToViewListener().onCannotConnect(this);
    }

    /**
     * Runs on the ConnectThread. It stops any other worker before starting the reader on the new
     * socket, and it reports the remote name before the CONNECTED state.
     */
    private void connected(BluetoothSocket socket, final BluetoothDevice device) {

        Log.d(TAG, "connected");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket, this);
        connectedThread.start();

        getDeviceToViewListener().onDeviceName(this, device.getName());

        setState(DeviceState.CONNECTED.ordinal());
    }

    public String getAddress() {
        return address;
    }

    /**
     * Also resolves the BluetoothDevice at once, so getRemoteDevice() reflects the new address
     * before any connect().
     */
    public void setAddress(String address) {
        this.address = address;

        mRemoteDevice = mBTManager.getBluetoothAdapter().getRemoteDevice(getAddress());
    }

    public BluetoothDevice getRemoteDevice() {
        return mRemoteDevice;
    }

    public BluetoothDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setCurrentDevice(BluetoothDevice currentDevice) {
        this.mCurrentDevice = currentDevice;
    }

    @Override
    public void setReady(boolean ready) {
        // Before a connection it does nothing.
        if (connectedThread != null) {
            connectedThread.mReady = ready;
        }
    }

    @Override
    public abstract String getDeviceName();

    /**
     * A one-shot connection attempt, run on its own thread so the blocking connect() does not
     * stall the caller.
     */
    private class ConnectThread extends Thread {
        private final static String TAG = "ConnectThread";
        /**
         * Cleared by cancel(), so a retry that is waiting in the one-second sleep returns instead
         * of connecting.
         */
        public boolean isActive = true;

        private boolean isDone = false;

        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        private ConnectThread(BluetoothDevice device) {
            mmSocket = null;

            mmDevice = device;

            BluetoothSocket tmp = null;

            try {
                // Uses the service UUID from BTManager. If creation fails, mmSocket stays null,
                // both connect calls below then throw, and the run ends in connectionFailed().
                tmp = device.createRfcommSocketToServiceRecord(BTManager.getMyUuid());
            } catch (Exception e) {
                Log.e(TAG, "create() failed", e);
            }

            mmSocket = tmp;
        }

        public void run() {
            Log.i(TAG, "BEGIN connectThread");
            setName("ConnectThread");

            // cancel searching, because we already discovered needed device
            mBTManager.getBluetoothAdapter().cancelDiscovery();

            try {
                Log.e(TAG, "try Connect");
                // The first attempt; any exception leads to a one-second pause and a single retry.
                mmSocket.connect();
            } catch (Exception e1) {
                try {
                    Thread.sleep(1000);
                    Log.e(TAG, "try Connect second time");
                    if (!isActive) {
                        // Cancelled during the pause, so it returns without reporting a failure.
                        return;
                    }
                    mmSocket.connect();
                } catch (Exception e2) {

                    try {
                        mmSocket.close();
                    } catch (Exception e) {
                        Log.e(TAG, "unable to close() socket during connection failure", e2);
                    }

                    connectionFailed();
                    return;
                }
            }

            // Cleared before connected(); otherwise connected() would cancel this thread and close
            // the very socket it is handing to the reader.
            connectThread = null;
            connected(mmSocket, mmDevice);
        }

        /**
         * Closing the socket makes a blocked connect() throw, which ends the attempt.
         */
        private void cancel() {
            isActive = false;
            try {
                mmSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Owns the connected socket and its streams, and runs the command-and-read loop until cancel()
     * or a read error.
     */
    private class ConnectedThread extends Thread {
        private final static String TAG = "ConnectedThread";

        private BluetoothSocket mmSocket = null;

        private InputStream mmInStream = null;
        public OutputStream mmOutStream = null;

        private int lastSignalInd = -1;
        /**
         * A sliding window of at most six characters: four hex digits plus the two-character
         * terminator.
         */
        private StringBuilder lastChars = new StringBuilder();
        /**
         * Collects parsed samples until 256 are reached.
         */
        private final LinkedList<Integer> tempValsList = new LinkedList<Integer>();
        public volatile boolean mActive = true;
        /**
         * Set and cleared only by write() when the "start" or "stop" command is sent; reads happen
         * only while it is true.
         */
        public volatile boolean mRunned = false;

        public BTDevice mDevice;

        /**
         * Zero means nothing is queued; any other value is a Command ordinal to send.
         */
        public AtomicInteger mCurrentCommand = new AtomicInteger(0);

        /**
         * Cleared after each batch of 256 samples, and set again from outside through setReady().
         */
        public boolean mReady = true;

        private ConnectedThread(BluetoothSocket bluetoothSocket, BTDevice device) {

            mmSocket = bluetoothSocket;
            mDevice = device;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            Log.d(TAG, "create ConnectedThread");

            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();

                Log.d(TAG, "created");

            } catch (Exception e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            byte[] subBuffer = null;
            int bytes = 0;

            mDevice.getBlockSize();

            while (mActive) {
                // Written before the read, so a queued start sets mRunned in time for this same
                // pass to read.
                if (mCurrentCommand.get() != 0) {
                    byte[] cmd = Device.getCommandByCode(mCurrentCommand.get());
                    write(cmd);
                }

                // While not running, no read is made and the loop only spins through yield().
                if (mRunned) {
                    try {
                        Log.d(TAG, "Before");
                        // Blocks until data arrives; bytes keeps its last value on passes that do
                        // not read.
                        bytes = mmInStream.read(buffer);
                        Log.d(TAG, "After");
                        subBuffer = buffer;
                    } catch (IOException e) {
                        Log.e(TAG, "disconnected", e);
                        // A closed socket also lands here, so cancel() on a blocked reader still
                        // triggers connectionLost().
                        connectionLost();
                        break;
                    }
                }

                if (mRunned && bytes > 0 && subBuffer != null) {

                    for (int i = 0; i < bytes; i++) {
                        char chRead = (char) buffer[i];

                        lastChars.append(chRead);

                        int sbSize = lastChars.length();

                        // Older characters are dropped so that at most one frame is ever held.
                        while (sbSize > 6) {
                            lastChars.deleteCharAt(0);
                            sbSize--;
                        }

                        if (sbSize >= 2)
                        {
                            // a sample ends with "\n\r" and is preceded by four hex digits
                            if (lastChars.charAt(sbSize - 2) == '\n' &&
                                    lastChars.charAt(sbSize - 1) == '\r') {

                                // Example: the bytes "12AB\n\r" leave "12AB", which parses as
                                // 4779, giving the sample 4779 - 32768 = -27989.
                                lastChars.delete(sbSize - 2, sbSize);

                                sbSize -= 2;

                                // With fewer than four characters before the terminator, no sample
                                // is produced and the window is reset below.
                                if (sbSize >= 4) {
                                    while (sbSize > 4) {
                                        lastChars.deleteCharAt(0);
                                        sbSize--;
                                    }

                                    // Removes the 0x8000 offset. For example, "8000" gives 0,
                                    // "0000" gives -32768 and "FFFF" gives 32767. A frame with a
                                    // non-hex character is dropped.
                                    int sample;
                                    try {
                                        sample = Integer.parseInt(lastChars.toString(), 16) - 32768;
                                    } catch (NumberFormatException e) {
                                        lastChars.setLength(0);
                                        continue;
                                    }

                                    tempValsList.add(sample);

                                    // Each full batch of 256 is logged and then cleared, and
                                    // mReady is dropped.
                                    if (tempValsList.size() >= 256) { // enough vals
                                        Log.i(TAG, "Read values = " + tempValsList.size());
                                        tempValsList.clear();
                                        mReady = false;
                                    }
                                }

                                lastChars.setLength(0);
                            }
                        }
                    }
                }

                // Stopping throws away a partial batch, so the next start begins counting from
                // zero.
                if (!mRunned) {
                    tempValsList.clear();
                }

                Thread.yield();

                int code = mCurrentCommand.get();
                if (code != 0) {
                    byte[] cmd = Device.getCommandByCode(code);
                    write(cmd);
                    // A command queued during the write stays for the next pass.
                    mCurrentCommand.compareAndSet(code, 0);
                }
            }

            mActive = false;

            Log.d(TAG, "Connected Thread exit");
        }

        /**
         * Compares the whole buffer, decoded with the default charset, against "start" and "stop"
         * to toggle mRunned; this happens even when the socket is not connected.
         */
        private void write(byte[] outBuffer) {
            try {
                String outStr = new String(outBuffer);

                if (outStr.equals("start")) {
                    mRunned = true;
                }
                if (outStr.equals("stop")) {
                    mRunned = false;
                }

                Log.i(TAG, "ConnectedThread CMD (BT): " + outStr);


                if (mmSocket.isConnected()) {
                    // Sends the command, discards any input that is already waiting, then sends
                    // the same bytes a second time.
                    mmOutStream.write(outBuffer);
                    mmInStream.skip(mmInStream.available());
                    mmOutStream.write(outBuffer);
                }

                // The listener is told of the write even when the socket was not connected; an
                // IOException is only logged.
                getDeviceToViewListener().onMessageWrite(BTDevice.this, outBuffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * Closing the socket wakes a blocked read with an IOException, so the loop ends by way of
         * connectionLost().
         */
        public void cancel() {
            mRunned = false;
            mActive = false;

            try {
                mmSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces any command that has not been sent yet, so only the latest one is kept.
         */
        public void writeCommand(Command command) {
            mCurrentCommand.set(command.ordinal());
        }
    }
}
