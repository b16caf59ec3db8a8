package com.ralsarix.bt;

import java.nio.charset.Charset;

/**
 * A synthetic signal in the frame format of the Bluetooth meters: four hex digits of the sample
 * plus 0x8000, then "\n\r".
 */
public class FakeSignal {

    /** A 35 Hz sine. */
    public static final int SIN_35 = 35;

    private static final int SAMPLE_RATE = 44100;
    private static final int AMPLITUDE = 16000;

    public static byte[] getNextFakeSignalVals(int index, int signal) {
        int sample = (int) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * signal * index / SAMPLE_RATE));
        return String.format("%04X\n\r", sample + 0x8000).getBytes(Charset.forName("US-ASCII"));
    }
}
