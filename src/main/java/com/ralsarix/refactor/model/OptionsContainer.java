/*
 * Serializable holder for one mode's chosen settings, which Options stores as JSON and copies into
 * the analysis form. AUTO_AMPL, equal to Integer.MAX_VALUE, marks an amplitude or frequency bound
 * that is left automatic.
 */
package com.ralsarix.refactor.model;

import java.io.Serializable;

public class OptionsContainer implements Serializable {

    public int channelCount;

    public int minFreq;
    public int maxFreq;

    public int minAmpl;
    public int maxAmpl;

    public int amplMinLimit;
    public int amplMaxLimit;

    public int currency;

    public int timeMeasuring;

    public int period;
    public MeasureValue measureValue;
    public ScaleType scaleType;
    public int interpolation;

    public boolean checkFreqLimit;
    public int freqLimit;
    public int waveScale;

    public static int AUTO_AMPL = Integer.MAX_VALUE;

    public boolean countDown;

    /**
     * Holds one label for each ScaleType, in the enum's declaration order.
     */
    public static String[] scaleNames = {"Linear", "Logarithmic", "1/1 Octave", "1/3 Octave", "1/6 Octave"};

    /**
     * New containers start with all four amplitude and frequency bounds set to the AUTO_AMPL
     * marker.
     */
    public OptionsContainer() {
        minAmpl = AUTO_AMPL;
        maxAmpl = AUTO_AMPL;

        minFreq = AUTO_AMPL;
        maxFreq = AUTO_AMPL;
    }

    public enum MeasureValue {
        MAX, SQL
    }

    public enum ScaleType {
        LINEAR, LOG, OCT, OCT1_3, OCT1_6
    }
}
