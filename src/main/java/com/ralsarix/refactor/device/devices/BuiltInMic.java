/*
 * Records from the phone's microphone as a Device. connect() creates a worker thread that owns an
 * AudioRecord set to 16-bit mono PCM at 44100 Hz, and start() and stop() turn reading on and off
 * through that thread. While running, the thread appends the read samples to a list. Once
 * getSampleSize() values have arrived, the batch goes through Resampler when the block size
 * differs, then it is cleared and the thread sleeps for getSleepTime(). The connected state is
 * only a boolean, reported to the view listener.
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralsarix.refactor.device.process.Resampler;
import com.ralsarix.refactor.util.SettingsManager;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BuiltInMic extends Device {

    private ConnectThread connectThread;

    private boolean isConnected;

    public BuiltInMic(Context context) {
        super(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BUILTIN;
    }

    @Override
    public void start(int operationMode) {
        // connect() must have run first, since connectThread is created only there.
        connectThread.startRecord();
    }

    @Override
    public void stop() {
        connectThread.stopRecord();
    }

    @Override
    public void hold() {
    }

    @Override
    public void connect() {
        connectThread = new ConnectThread();
        connectThread.mRunned = false;
        connectThread.start();

        isConnected = true;
        // Reported CONNECTED as soon as the thread starts; its AudioRecord already exists.
        getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
    }

    @Override
    public void disconnect() {
        // cancel() only ends the loop; the AudioRecord is released by the thread once its current
        // pass finishes.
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
            return ProtocolType.BUILTIN.toString().equals((String) o);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setReady(boolean ready) {
        // Needs a prior connect() for the same reason as start().
        connectThread.mReady.set(ready);
    }

    @Override
    public float getCoeff() {
        // The stored coefficient is shifted down by 100; for example, a setting of 146.4 gives
        // 46.4.
        return SettingsManager.getCoeff(context) - 100.0f;
    }

    @Override
    public String getDeviceName() {
        return "Built-In Mic";
    }

    private class ConnectThread extends Thread {

        private static final String TAG = "ConnectedThread";
        private static final int SAMPLE_RATE = 44100;
        private static final int CHANNEL = 0;
        /**
         * Used both as the AudioRecord buffer size in bytes and as the length, in shorts, of each
         * read buffer.
         */
        private static final int SAMPLE_SIZE = 16384;

        // Made with the thread, so start() can record as soon as connect() has returned.
        private final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_SIZE);

        private volatile boolean mRunned = false;

        private volatile boolean mActive = true;

        public AtomicBoolean mReady = new AtomicBoolean(true);

        private StringBuilder lastChars = new StringBuilder();
        private int lastSignalInd = -1;
        private long lastRunTime;

        private LinkedList<Integer> tempValsList;

        /**
         * The flag guard makes repeated calls harmless and avoids restarting a recording that is
         * already running.
         */
        public void startRecord() {
            if (mRunned == false) {
                mRunned = true;

                audioRecord.startRecording();
            }
        }

        public void stopRecord() {
            if (mRunned == true) {
                mRunned = false;

                audioRecord.stop();
            }
        }

        public void run() {

            // Recording starts as soon as the thread runs, but samples are read only after
            // startRecord() sets mRunned.
            audioRecord.startRecording();

            tempValsList = new LinkedList<Integer>();
            lastRunTime = System.currentTimeMillis();

            while (mActive) {
                short[] buffer = new short[SAMPLE_SIZE];

                if (mRunned) {
                    // readed is the number of shorts delivered, or a negative error code, which
                    // skips the batch logic.
                    int readed = audioRecord.read(buffer, 0, buffer.length);

                    Log.i(TAG, "Read time = " + System.currentTimeMillis());

                    if (readed > 0) {
                        Log.i(TAG, "Read pipe bytes = " + readed);

                        for (int i = 0; i < readed; i++) {
                            tempValsList.add((int) buffer[i]);
                        }

                        // When blockSize differs from sampleSize, the batch goes to
                        // Resampler.simpleResample; otherwise sList is the same list as
                        // tempValsList.
                        if (tempValsList.size() >= getSampleSize()) {

                            long startTime = System.currentTimeMillis();
                            int sampleSize = getSampleSize();
                            int blockSize = getBlockSize();

                            LinkedList<Integer> sList = tempValsList;

                            if (blockSize != sampleSize) {
                                sList = Resampler.simpleResample(tempValsList, sampleSize, blockSize);
                            }

                            long resampleTime = System.currentTimeMillis() - startTime;
                            Log.i(TAG, "Resample time = " + resampleTime);

                            long procTime = System.currentTimeMillis() - startTime;
                            Log.i(TAG, "0) Read values = " + sList.size() + " time = " + procTime);

                            // sList is cleared only when it is a separate list produced by
                            // resampling; the source list is cleared on the next line either way.
                            if (sampleSize != blockSize) {
                                sList.clear();
                            }

                            tempValsList.clear();

                            try {
                                Thread.sleep(getSleepTime());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                try {
                    // A fixed 50 ms pause on every pass, including idle ones, keeps the loop from
                    // spinning.
                    Thread.sleep(50);
                } catch (InterruptedException e) { }

                Thread.yield();
            }

            audioRecord.release();
        }

        public void cancel() {
            mActive = false;
        }
    }
}
