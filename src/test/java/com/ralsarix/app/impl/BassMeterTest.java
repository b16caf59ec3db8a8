/*
 * Robolectric tests of the measuring screen with a USB bass meter, simulated by BassMeter.
 * BassMeter outputs a sine whose amplitude is set through the static BassMeter.level.
 * measuringWithMeter plugs the meter in and waits for a connected RalsaRixUSBv1. It then starts
 * measuring at level 1000 and waits for the zero-setup notice to appear and hide. Expected values
 * follow from the sine's RMS, amplitude / sqrt 2. tearDown puts level back to 1000 because the
 * static field outlives each test.
 */
package com.ralsarix.app.impl;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralsarix.R;
import com.ralsarix.app.ActivityMainNew;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSBv1;
import com.ralsarix.refactor.widget.Matrix;
import com.ralsarix.refactor.widget.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.BassMeter;

import static com.ralsarix.TestSupport.field;
import static com.ralsarix.TestSupport.reset;
import static com.ralsarix.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;

/** The measuring screen with a USB bass meter: zero, level, calibration and smoothing. */
@RunWith(RobolectricTestRunner.class)
public class BassMeterTest {

    @After
    public void tearDown() {
        BassMeter.level = 1000;
    }

    /** The RMS of the stand-in's sine of that amplitude. */
    private static double rms(int amplitude) {
        // For a sine the RMS is the amplitude over sqrt 2, so 1000 gives about 707.
        return amplitude / Math.sqrt(2);
    }

    private ActivityMainNew measuringWithMeter() throws Exception {
        Context context = reset(0);
        BassMeter.plugIn(context, 10502, true);
        ActivityMainNew activity = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
        runUntil(() -> activity.mCurrentDevice instanceof RalsaRixUSBv1 && activity.mCurrentDevice.isDeviceConnected(), 8000);
        // The level is set before Start so the zero is measured at 1000.
        BassMeter.level = 1000;
        activity.findViewById(R.id.start).performClick();
        TextView notice = activity.findViewById(R.id.tvSaveScreenshot);
        // The setup-zero notice appearing and then hiding marks the end of zeroing.
        runUntil(() -> notice.getText().toString().equals(activity.getString(R.string.setup_zero)), 3000);
        runUntil(() -> notice.getVisibility() != View.VISIBLE, 3000);
        return activity;
    }

    @Test
    public void levelAfterZeroGoesToHistoryAndTile() throws Exception {
        ActivityMainNew activity = measuringWithMeter();
        assertEquals(rms(1000), activity.zero_level, 1);
        BassMeter.level = 3000;
        List<Double> history = field(activity, "baPoints");
        runUntil(() -> history.size() >= 3, 3000);
        // Readings are the RMS minus the zero: about 2121 - 707 = 1414.
        double expected = rms(3000) - rms(1000);
        assertEquals(expected, history.get(history.size() - 1), 1);
        Tile[][] tiles = field((Matrix) activity.findViewById(R.id.matrixView), "mTiles");
        // The meter fills a one-cell matrix.
        assertEquals(1, tiles.length);
        assertEquals(expected, (int) field(tiles[0][0], "value"), 1);
    }

    @Test
    public void calibrationSavesCoefficientOrKeepsItOnError() throws Exception {
        ActivityMainNew activity = measuringWithMeter();
        double zero = activity.zero_level;

        // At 1566 the RMS is about 1107. Less the zero of about 707 that leaves about 400, so the
        // coefficient is 1600 / 400, about 4.
        BassMeter.level = 1566;
        activity.findViewById(R.id.poverka).performClick();
        // Calibration has finished once the coefficient moves off 1.
        runUntil(() -> activity.corr_coef != 1, 3000);
        double coefficient = 1600 / (rms(1566) - zero);
        assertEquals(coefficient, activity.corr_coef, 0.01);
        assertEquals(coefficient, activity.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0)
                .getFloat(ActivityDeviceBase.COEF_PREF, 0), 0.01);

        // 1600 over a level of about 100 is more than 10
        BassMeter.level = 1141;
        activity.findViewById(R.id.poverka).performClick();
        TextView notice = activity.findViewById(R.id.tvSaveScreenshot);
        runUntil(() -> notice.getText().toString().equals(activity.getString(R.string.error)), 3000);
        // 1141 gives an RMS of about 807, only 100 above zero, so the coefficient would be about
        // 16. The error notice shows, and the earlier coefficient of about 4 stays in memory and
        // in the preferences.
        assertEquals(coefficient, activity.corr_coef, 0.01);
        assertEquals(coefficient, activity.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0)
                .getFloat(ActivityDeviceBase.COEF_PREF, 0), 0.01);
    }

    @Test
    public void smoothingStartsAtFirstValue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Smoothing over 4 values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ba_smooth", "4").commit();
        reset(0);
        ActivityMainNew activity = Robolectric.buildActivity(ActivityMainNew.class).setup(new Bundle()).get();
        activity.findViewById(R.id.start).performClick();
        activity.mCurrentDevice.setDeviceToViewListener(null);
        List<Double> history = field(activity, "baPoints");

        int[] quiet = {100, -100, 100, -100};
        int[] loud = {2000, -2000, 2000, -2000};
        int[] louder = {2600, -2600, 2600, -2600};
        // Eleven quiet frames go in first. The history then starts with the loud frame's 1900, and
        // the louder frame reads 2500.
        for (int i = 0; i < 11; i++)
            activity.dataReceive(activity.mCurrentDevice, quiet, null, null);
        activity.dataReceive(activity.mCurrentDevice, loud, null, null);
        activity.dataReceive(activity.mCurrentDevice, louder, null, null);
        // The first smoothed value is the first reading itself, not an average that includes
        // zeros.
        assertEquals(1900, history.get(0), 0.001);
        // The next value averages three copies of the earlier 1900 with the new 2500: (5700 +
        // 2500) / 4 = 2050.
        assertEquals((3 * 1900 + 2500) / 4.0, history.get(1), 0.001);
    }
}
