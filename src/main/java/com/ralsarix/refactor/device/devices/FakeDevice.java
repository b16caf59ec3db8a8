/*
 * Simulated CD_MULTI_88 source. start seeds getBlockSize()/2 = 64 random values and, if no
 * generator is running, launches a thread. Every 50 ms that thread jitters the values, clamps them
 * and hands a copy to the DeviceToView listener, until stop clears isRunning. Connection methods
 * do nothing, and the device always reports itself as not connected.
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Random;

public class FakeDevice extends Device {

    private static final String TAG = "FakeDevice";

    private LinkedList<Integer> mValsList = new LinkedList<Integer>();

    /**
     * Volatile so the generator thread sees stop() without locking; a second start while running
     * only reseeds the list.
     */
    private volatile boolean isRunning;

    private Random _rnd = new Random();

    public FakeDevice(Context context) {
        super(context);
        setDeviceType(DeviceType.CD_MULTI_88);
    }

    @Override
    public boolean isEqual(Object otherDevice) {
        return false;
    }

    @Override
    public void setReady(boolean statusReady) {
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void start(int programState) {
        Log.d(TAG, "Start...");
        // MIN_PAR is 3600 and MAX_PAR is 533 + 3600 = 4133, because 800/1.5 is truncated; seeds
        // fall in [3600, 4133).
        final int MIN_PAR = (int) (5400/1.5);
        final int MAX_PAR = (int) (800/1.5)  + MIN_PAR;
        // Under the list's lock, since a running generator thread walks it.
        synchronized (mValsList) {
            mValsList.clear();
            for (int i = 0; i < getBlockSize()/2; i++) {
                mValsList.add(_rnd.nextInt(MAX_PAR-MIN_PAR)+MIN_PAR);
            }
        }
        if (!isRunning) {
            isRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        try {
                        	Thread.sleep(50);
                            LinkedList<Integer> vals;
                            synchronized (mValsList) {
                                for (int i = 0; i < mValsList.size(); i++) {
                                    // Each step moves a value by -50 to 49 and then clamps it into
                                    // [3600, 4133].
                                    mValsList.set(i, mValsList.get(i) + (_rnd.nextInt(100) - 50));
                                    if (mValsList.get(i) > MAX_PAR) {
                                        mValsList.set(i, MAX_PAR);
                                    }
                                    if (mValsList.get(i) < MIN_PAR) {
                                        mValsList.set(i, MIN_PAR);
                                    }
                                }
                                // The listener gets a clone taken under the lock, so it is called
                                // outside the lock and does not see later changes.
                                vals = (LinkedList<Integer>) mValsList.clone();
                            }
                            getDeviceToViewListener().onMessageRead(FakeDevice.this, 0, vals);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void stop() {
        // The thread exits only after finishing its current iteration, so one more reading may
        // still arrive.
        isRunning = false;
        Log.d(TAG, "Stop...");
    }

    @Override
    public void hold() {
    }

    @Override
    public float getCoeff() {
        return 0.f;
    }

    @Override
    public String getDeviceName() {
    	return "None";
    }

    @Override
    public boolean isDeviceConnected() {
        return false;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BUILTIN;
    }
}
