package com.ralsarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.BassMeter;
import standin.CdMulti;
import standin.CdMultiLan;
import standin.CdMultiUsb;
import standin.SmartConfigDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as the launcher would, follows each screen it opens, does
 * what -Dpress lists (comma-separated) and writes a PNG of each screen under target/ with its
 * visible texts printed. -Ddevice picks the device stand-in: lan (the default: a CD-Multi-33 on the
 * network, announced for the LAN search), usb (a CD-Multi plugged in), usb33 (a CD-Multi-33 plugged
 * in), meter (a USB bass meter) or demo (none); a Wi-Fi device waiting for its set-up is there too.
 * -Dpress items: a view id to click (start, settings, poverka, buttonMode); on the settings screen a
 * preference key to click, or key=value to change it; pick=N, an item of the open list dialog;
 * yes, the open dialog's positive button; allow, Allow on the last permission request; back;
 * level=N, the bass meter's amplitude. At the end, the files the app saved under DCIM/Camera are
 * printed and copied under target/.
 * Run: mvn -q test -Dtest=AppStart [-Dpress=start,start] [-Ddevice=lan|usb|usb33|meter|demo]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int shot;

    @Test
    public void start() throws Exception {
        // The LAN goes to this machine only: to the CD-Multi stand-in when -Ddevice=lan.
        String device = System.getProperty("device", "lan");
        CdMultiLan lan = device.equals("lan")
                ? new CdMultiLan(new CdMulti(RuntimeEnvironment.getApplication().getString(R.string.cd_multi_33), 18)) : null;
        Context context = TestSupport.reset(lan == null ? 4112 : lan.getPort());
        TestSupport.useWifi(context);
        if (lan != null)
            lan.announce("CD-Multi-33");
        if (device.equals("usb")) {
            CdMultiUsb.plugIn(context, new CdMulti("CD-Multi", 128), true);
            SettingsManager.setDevice(context, "RalsaRixUSB88");
        }
        if (device.equals("usb33")) {
            CdMultiUsb.plugIn(context, new CdMulti(context.getString(R.string.cd_multi_33), 18), true);
            SettingsManager.setDevice(context, "RalsaRixUSB33");
        }
        if (device.equals("meter"))
            BassMeter.plugIn(context, 10502, true);
        try (SmartConfigDevice waiting = new SmartConfigDevice()) {
            screens.push(Robolectric.buildActivity(LaunchActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
            show();
            follow();
            String press = System.getProperty("press", "");
            for (String item : press.isEmpty() ? new String[0] : press.split(",")) {
                System.out.println("press " + item);
                act(item);
                follow();
            }
        }
        System.out.println("calibration coefficient: "
                + context.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0).getFloat(ActivityDeviceBase.COEF_PREF, 1));
        if (lan != null)
            lan.close();
        // what the app saved (its screenshots), copied out of Robolectric's storage
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            System.out.println("saved: " + file + " (" + file.length() + " bytes), copied to target/" + file.getName());
            Files.copy(file.toPath(), Paths.get("target", file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void act(String item) {
        Activity activity = screens.peek().get();
        String[] keyValue = item.split("=", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (keyValue[0].equals("level")) {
            BassMeter.level = Integer.parseInt(keyValue[1]);
        } else if (keyValue[0].equals("pick")) {
            shadowOf(dialog).clickOnItem(Integer.parseInt(keyValue[1]));
        } else if (item.equals("allow")) {
            // the user taps Allow: the permissions of the last request are granted and the result delivered
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        } else if (item.equals("yes")) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (item.equals("back")) {
            // the system takes a closing screen's dialogs with it
            if (dialog != null)
                dialog.dismiss();
            activity.finish();
            screens.pop().pause().stop().destroy();
            screens.peek().resume();
        } else if (activity instanceof PreferenceActivity) {
            Preference preference = ((PreferenceActivity) activity).findPreference(keyValue[0]);
            if (keyValue.length == 1) {
                preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            } else if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference,
                    // a check box hands its listener a Boolean, the other rows a String
                    preference instanceof CheckBoxPreference ? (Object) Boolean.valueOf(keyValue[1]) : keyValue[1])) {
                // kept as the preference's own dialog keeps it
                if (preference instanceof ListPreference)
                    ((ListPreference) preference).setValue(keyValue[1]);
                else if (preference instanceof EditTextPreference)
                    ((EditTextPreference) preference).setText(keyValue[1]);
                else
                    ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(keyValue[1]));
            }
        } else {
            activity.findViewById(activity.getResources().getIdentifier(item, "id", "com.ralsarix")).performClick();
        }
    }

    /**
     * Lets the app run for at least 3 s and while a dialog shows (up to 30 s), moving on to the
     * screen it starts, if any.
     */
    private void follow() throws Exception {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 30000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(200);
            Activity activity = screens.peek().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("asks the system: " + next.getAction());
            } else if (next != null) {
                if (activity.isFinishing())
                    screens.pop().pause().stop().destroy();
                else
                    screens.peek().pause();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(type, next).setup());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (System.currentTimeMillis() - start > 3000 && (dialog == null || !dialog.isShowing()))
                break;
        }
        show();
    }

    private void show() throws Exception {
        Activity activity = screens.peek().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        if (activity instanceof PreferenceActivity)
            printPreferences(((PreferenceActivity) activity).getPreferenceScreen(), "  ");
        else
            printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /** All of a settings screen's rows, as scrolling through it would show them. */
    private void printPreferences(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
            if (preference instanceof PreferenceGroup)
                printPreferences((PreferenceGroup) preference, indent + "  ");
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
