/*
 * Robolectric tests of the measuring screen running on its demo source, with native graphics so
 * drawing and screenshots produce real pixels. Most tests start from restored, which resets the
 * app and builds the screen from a saved state so no scan runs. The first test builds it fresh to
 * see the scan. The tests press the screen's buttons, or feed frames straight into messageRead.
 * Before feeding frames they detach the device's own view listener, then read the matrix tiles,
 * the baPoints history and device flags through field.
 */
package com.ralsarix.app.impl;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsarix.R;
import com.ralsarix.app.ActivityMainNew;
import com.ralsarix.app.NewSettingsActivity;
import com.ralsarix.refactor.device.devices.FakeDevice;
import com.ralsarix.refactor.widget.ColorMode;
import com.ralsarix.refactor.widget.Matrix;
import com.ralsarix.refactor.widget.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static com.ralsarix.TestSupport.field;
import static com.ralsarix.TestSupport.reset;
import static com.ralsarix.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The measuring screen with the demo source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainImplTest {

    /**
     * Reads a tile's value from the matrix's grid, indexed column first, then row.
     */
    private static int tileValue(Matrix matrix, int col, int row) throws Exception {
        Tile[][] tiles = field(matrix, "mTiles");
        return field(tiles[col][row], "value");
    }

    /** A measuring screen brought back from a saved state: no scan, the demo source. */
    private ActivityMainNew restored() throws Exception {
        reset(4112);
        return Robolectric.buildActivity(ActivityMainNew.class).setup(new Bundle()).get();
    }

    @Test
    public void demoStartStopFillsMatrixAndHistory() throws Exception {
        // Built without a saved state, the screen scans first and shows a progress dialog with the
        // scanning message. The test waits up to 10 seconds for it to close.
        reset(4112);
        ActivityMainNew activity = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
        ProgressDialog busy = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.scanning), shadowOf(busy).getMessage());
        runUntil(() -> !busy.isShowing(), 10000);

        Button play = activity.findViewById(R.id.start);
        // Start switches the button to its stop label and shows the matrix, while the chart and
        // labels are hidden.
        play.performClick();
        assertEquals(activity.getString(R.string.stop_title), play.getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMatrix).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chartView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.labels).getVisibility());

        List<Double> history = field(activity, "baPoints");
        // Three history points mean several demo frames have already gone through.
        runUntil(() -> history.size() >= 3, 5000);
        Matrix matrix = activity.findViewById(R.id.matrixView);
        Tile[][] tiles = field(matrix, "mTiles");
        // The demo source fills an 8 by 8 grid, and each of its 64 tiles must lie between 1100 and
        // 1900.
        assertEquals(8, tiles.length);
        assertEquals(8, tiles[0].length);
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++) {
                int value = tileValue(matrix, col, row);
                assertTrue("tile " + value, value >= 1100 && value <= 1900);
            }

        // The device is kept before stopping, so its running flag can be checked afterwards.
        FakeDevice device = (FakeDevice) activity.mCurrentDevice;
        play.performClick();
        assertEquals(activity.getString(R.string.play_title), play.getText());
        assertFalse(field(device, "isRunning"));
    }

    @Test
    public void framesAreAveragedOverSmoothingCountPerCell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A smoothing count of 2 and a base of 0 keep the arithmetic below easy to trace.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ba_smooth", "2")
                .putString("baseValue", "0").commit();
        ActivityMainNew activity = restored();
        // Start is pressed first so the screen is measuring when the frames arrive.
        activity.findViewById(R.id.start).performClick();
        // only the frames below reach the screen
        activity.mCurrentDevice.setDeviceToViewListener(null);
        Matrix matrix = activity.findViewById(R.id.matrixView);
        List<Double> history = field(activity, "baPoints");

        int[] first = new int[64];
        int[] second = new int[64];
        Arrays.fill(first, 3000);
        Arrays.fill(second, 4000);
        second[63] = 5000;
        // After the first of two frames nothing is output: the tiles stay 0 and the history is
        // empty.
        activity.messageRead(activity.mCurrentDevice, 0, first);
        assertEquals(0, tileValue(matrix, 0, 0));
        assertTrue(history.isEmpty());

        activity.messageRead(activity.mCurrentDevice, 0, second);
        // (3000 + 4000) / 2 * 1.5 - 4300 = 950; data[63] lands in tile [0][0]
        assertEquals(950, tileValue(matrix, 7, 7));
        // The cell fed from data[63] got 3000, then 5000, which averages to 4000. Then 4000 * 1.5
        // - 4300 = 1700.
        assertEquals((4000 * 1.5 - 4300), tileValue(matrix, 0, 0), 0);
        // One output adds one history point, 950 here.
        assertEquals(Arrays.asList(950.0), history);

        // the sums start again after an output
        activity.messageRead(activity.mCurrentDevice, 0, second);
        // Only one frame has gone into the new count, so nothing is output and the tile keeps the
        // earlier 950. An output from that frame alone would be 4000 * 1.5 - 4300 = 1700.
        assertEquals(950, tileValue(matrix, 7, 7));
    }

    @Test
    public void colourModeSettingSwitchesMatrixToBlackAndWhite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The second colour-mode entry is stored under color_mode before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("color_mode", context.getResources().getStringArray(R.array.color_mode)[1]).commit();
        ActivityMainNew activity = restored();
        activity.findViewById(R.id.start).performClick();
        // The matrix takes the colour mode when measuring starts, not before.
        assertEquals(ColorMode.BlackWhite, field(activity.findViewById(R.id.matrixView), "colorMode"));
    }

    @Test
    public void screenshotIsSavedAndAnnounced() throws Exception {
        ActivityMainNew activity = restored();
        // Write permission is granted so the screenshot can be stored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screenshot is expected in the Camera folder under DCIM, and only the DCIM folder is
        // created here.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.getParentFile().mkdirs();

        activity.findViewById(R.id.buttonMode).performClick();
        File[] saved = camera.listFiles();
        assertEquals(1, saved.length);
        // The name is Cd_ followed by six two-digit groups joined by underscores, then .jpg.
        assertTrue(saved[0].getName().matches("Cd_(\\d\\d_){5}\\d\\d\\.jpg"));
        assertTrue(saved[0].length() > 0);
        TextView notice = activity.findViewById(R.id.tvSaveScreenshot);
        assertEquals(activity.getString(R.string.screen_saved, saved[0].getPath()), notice.getText().toString());
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice hides itself within 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, notice.getVisibility());

        // a frame whose first value has bit 15 set asks for one too
        saved[0].delete();
        activity.findViewById(R.id.start).performClick();
        activity.mCurrentDevice.setDeviceToViewListener(null);
        int[] frame = new int[64];
        // Bit 15 is set on top of 4000. After the call frame[0] reads 4000 again, so the flag is
        // cleared in the caller's array as well as acted on.
        frame[0] = 0x8000 | 4000;
        activity.messageRead(activity.mCurrentDevice, 0, frame);
        // There is exactly one file again, because the earlier screenshot was deleted.
        assertEquals(1, camera.listFiles().length);
        assertEquals(4000, frame[0]);
    }

    @Test
    public void newBusyMessageDismissesTheOldOne() throws Exception {
        ActivityMainNew activity = restored();
        activity.showBusy(R.string.scanning);
        Dialog first = ShadowDialog.getLatestDialog();
        // A second busy message dismisses the first dialog instead of stacking a new one on top.
        activity.showBusy(R.string.scanning);
        assertFalse(first.isShowing());
        activity.hideBusy();
        // hideBusy closes the latest dialog, which is the only one still showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startAfterDeviceLostAsksForDevice() throws Exception {
        ActivityMainNew activity = restored();
        activity.onCannotConnect(activity.mCurrentDevice);
        // Idling lets the UI work posted by the lost connection run before Start is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.start).performClick();
        // Start then shows the no-connection toast, and the button keeps its play label, so
        // measuring never began.
        assertEquals(activity.getString(R.string.toast_device_no_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.play_title), ((Button) activity.findViewById(R.id.start)).getText());
    }

    @Test
    public void settingsButtonStopsAndSettingsAreReadAgainOnReturn() throws Exception {
        reset(4112);
        ActivityController<ActivityMainNew> controller = Robolectric.buildActivity(ActivityMainNew.class).setup(new Bundle());
        ActivityMainNew activity = controller.get();
        activity.findViewById(R.id.start).performClick();
        FakeDevice device = (FakeDevice) activity.mCurrentDevice;

        activity.findViewById(R.id.settings).performClick();
        // Idling lets any posted work from the settings button run before the running flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(field(device, "isRunning"));
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A coefficient written while the screen is away is not seen until pause and resume make
        // the screen read its settings again.
        activity.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0).edit().putFloat(ActivityDeviceBase.COEF_PREF, 2.5f).commit();
        assertNotEquals(2.5, activity.corr_coef, 0);
        controller.pause().resume();
        assertEquals(2.5, activity.corr_coef, 0);
    }
}
