/*
 * Simulates a device without hardware. A worker thread builds bytes from FakeSignal, then parses
 * them with the four-hex-digit, "\n\r"-terminated framing. The batch size follows the chart mode:
 * 4096 samples in mode 2, otherwise 8192. Each full batch is turned into an int array and, in mode
 * 2, passed to the native convertFFT. start() and stop() only flip the thread's running flag.
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;

import com.ralsarix.bt.FakeSignal;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;

public class DemoDevice extends Device {

    private ConnectThread connectThread;

    private boolean isConnected = false;

    public DemoDevice(Context context) {
        super(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.DEMO;
    }

    @Override
    public void start(int operationMode) {
        // connect() must have run first, because connectThread is created only there.
        connectThread.mRunned.set(true);
    }

    @Override
    public void stop() {
        connectThread.mRunned.set(false);
    }

    @Override
    public void hold() {
    }

    @Override
    public void connect() {
        connectThread = new ConnectThread();
        // The thread starts paused, so no signal is generated until start().
        connectThread.mRunned.set(false);
        connectThread.start();

        isConnected = true;
        getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
    }

    @Override
    public void disconnect() {
        if ( isConnected ) {
            connectThread.cancel();
        }

        isConnected = false;
        getDeviceToViewListener().onStateChanged(this, DeviceState.UNKNOWN.ordinal());
    }

    @Override
    public boolean isDeviceConnected() {
        return isConnected;
    }

    @Override
    public boolean isEqual(Object o) {
        try {
            return ProtocolType.DEMO.toString().equals((String) o);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setReady(boolean ready) {

    }

    @Override
    public float getCoeff() {
        // A fixed coefficient, with no lookup in settings.
        return 46.4f;
    }

    @Override
    public String getDeviceName() {
        return "Demo";
    }

    private class ConnectThread extends Thread {

        private static final String TAG = "DemoConnectedThread";
        private static final int CHANNEL = 0;

        private AtomicBoolean mRunned = new AtomicBoolean(true);

        private volatile boolean mActive = true;


        private StringBuilder lastChars = new StringBuilder();
        private int lastSignalInd = -1;
        private long lastRunTime;

        private LinkedList<Integer> tempValsList;

        public void run() {

            tempValsList = new LinkedList<Integer>();
            lastRunTime = System.currentTimeMillis();

            byte[] buffer = null;
            int bytes = 0;

            while (mActive) {

                // Read again on every pass, so a change of chart mode takes effect on the next
                // pass.
                int sampleSize = getDeviceToViewListener().getChartMode() == 2 ? 4096 : 8192;

                if (mRunned.get()) {
                    // The initial capacity is ten times the generated size; with 8192 samples that
                    // is 163840 bytes.
                    ByteArrayBuffer buf = new ByteArrayBuffer(sampleSize * 2 * 10);

                    lastRunTime += (sampleSize * 2);

                    for (int i = 0; i < (sampleSize * 2); i++) {
                        // lastSignalInd is pre-incremented and kept across passes, so the fake
                        // signal continues instead of restarting; each pass makes sampleSize * 2
                        // calls.
                        byte[] vals = FakeSignal.getNextFakeSignalVals(++lastSignalInd, FakeSignal.SIN_35);
                        buf.append(vals, 0, vals.length);
                    }
                    buffer = buf.toByteArray();
                    buf.clear();
                    bytes = buffer.length;
                } else {
                    lastRunTime = System.currentTimeMillis();
                }

                if (mRunned.get() && bytes > 0 && buffer != null) {

                    for (int i = 0; i < bytes; i++) {
                        char chRead = (char) buffer[i];

                        lastChars.append(chRead);

                        int sbSize = lastChars.length();

                        while (sbSize > 6) {
                            lastChars.deleteCharAt(0);
                            sbSize--;
                        }

                        if (sbSize >= 2)
                        {
                            // a sample ends with "\n\r" and is preceded by four hex digits
                            if (lastChars.charAt(sbSize - 2) == '\n' &&
                                    lastChars.charAt(sbSize - 1) == '\r') {

                                lastChars.delete(sbSize - 2, sbSize);

                                sbSize -= 2;

                                if (sbSize >= 4) {
                                    while (sbSize > 4) {
                                        lastChars.deleteCharAt(0);
                                        sbSize--;
                                    }

                                    // For example, the frame "7FFF" parses as 32767, giving the
                                    // sample 32767 - 32768 = -1.
                                    int sample = Integer.parseInt(lastChars.toString(), 16) - 32768;

                                    tempValsList.add(sample);

                                    // The threshold uses this pass's sampleSize, so after a mode
                                    // change a partial batch is compared against the new size.
                                    if (tempValsList.size() >= sampleSize) { // enough vals
                                        int[] ints = convertIntegers(tempValsList);
                                        // Only chart mode 2 sends the samples to convertFFT.
                                        if (getDeviceToViewListener().getChartMode() == 2) {
                                            convertFFT(ints);
                                        }
                                        tempValsList.clear();
                                    }
                                }

                                lastChars.setLength(0);
                            }
                        }
                    }
                }

                Thread.yield();
            }
        }


        /**
         * Only clears the flag; the loop ends after its current pass.
         */
        public void cancel() {
            mActive = false;
        }
    }

    /**
     * Implemented through JNI rather than in Java.
     */
    public native int[] convertFFT(int[] values);
}
