package com.ralsarix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsarix.app.LaunchActivity;
import com.ralsarix.app.impl.ActivityDeviceBase;
import com.ralsarix.refactor.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import standin.BassMeter;
import standin.CdMulti;
import standin.CdMultiLan;
import standin.CdMultiUsb;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as the launcher would, follows each screen it opens,
 * presses the buttons named in -Dpress (ids of the measuring screen, comma-separated), and writes
 * a PNG of each screen under target/ with its visible texts printed. -Ddevice picks the stand-in:
 * lan (the default: a CD-Multi-33 on the network), usb (a CD-Multi plugged in), meter (a USB bass
 * meter; level=N in -Dpress sets the amplitude of what it picks up) or demo (none).
 * Run: mvn -q test -Dtest=AppStart [-Dpress=start,start] [-Ddevice=lan|usb|meter|demo]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int shot;

    @Test
    public void start() throws Exception {
        // The LAN goes to this machine only: to the CD-Multi stand-in when -Ddevice=lan.
        String device = System.getProperty("device", "lan");
        CdMultiLan lan = device.equals("lan")
                ? new CdMultiLan(new CdMulti(RuntimeEnvironment.getApplication().getString(R.string.cd_multi_33), 18)) : null;
        Context context = TestSupport.reset(lan == null ? 4112 : lan.getPort());
        TestSupport.useWifi(context);
        if (device.equals("usb")) {
            CdMultiUsb.plugIn(context, new CdMulti("CD-Multi", 128), true);
            SettingsManager.setDevice(context, "RalsaRixUSB88");
        }
        if (device.equals("meter"))
            BassMeter.plugIn(context, 10502, true);
        Activity activity = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show(activity);
        activity = follow(activity);
        String press = System.getProperty("press", "");
        for (String id : press.isEmpty() ? new String[0] : press.split(",")) {
            System.out.println("press " + id);
            if (id.startsWith("level="))
                BassMeter.level = Integer.parseInt(id.substring(6));
            else
                activity.findViewById(activity.getResources().getIdentifier(id, "id", "com.ralsarix")).performClick();
            activity = follow(activity);
        }
        System.out.println("calibration coefficient: "
                + context.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0).getFloat(ActivityDeviceBase.COEF_PREF, 1));
    }

    /** Lets the app run for a while and moves on to the screen it starts, if any. */
    private Activity follow(Activity activity) throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(200);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("asks the system: " + next.getAction());
            } else if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (i > 12 && (dialog == null || !dialog.isShowing()))
                break;
        }
        show(activity);
        return activity;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
