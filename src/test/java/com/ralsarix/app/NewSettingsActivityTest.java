/*
 * Robolectric tests of the settings screen against three simulated devices: a CD-Multi on the
 * loopback network, a USB CD-Multi and a Wi-Fi set-up receiver. Most tests go through
 * openSettings, which starts CdMultiLan and resets the app with its port. It then opens a
 * measuring screen and the settings screen, and waits until the device list is enabled. Changes
 * are made by calling a preference's change listener directly, the same check its dialog runs. The
 * stored value is then read back through SettingsManager or the measuring screen. tearDown closes
 * whichever of CdMultiLan and SmartConfigDevice a test opened.
 */
package com.ralsarix.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.SpannedString;

import com.ralsarix.R;
import com.ralsarix.app.impl.ActivityDeviceBase;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSB88;
import com.ralsarix.refactor.util.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.CdMulti;
import standin.CdMultiLan;
import standin.CdMultiUsb;
import standin.SmartConfigDevice;

import static com.ralsarix.TestSupport.field;
import static com.ralsarix.TestSupport.reset;
import static com.ralsarix.TestSupport.runUntil;
import static com.ralsarix.TestSupport.useWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {

    /**
     * Created by openSettings and closed in tearDown.
     */
    private CdMultiLan lan;
    /**
     * The measuring screen opened before settings. The display test uses it to read the colour
     * mode back the way measuring does.
     */
    private ActivityMainNew main;
    /**
     * Only the Wi-Fi set-up test sets this. It closes it midway for the timeout case, and tearDown
     * closes it as well.
     */
    private SmartConfigDevice smartConfigDevice;

    @After
    public void tearDown() throws Exception {
        if (lan != null)
            lan.close();
        if (smartConfigDevice != null)
            smartConfigDevice.close();
    }

    /** The latest dialog shown that is not a progress dialog, or null. */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is filtered out here. Otherwise a wait for
        // latestDialog() != null could end on a busy spinner instead of the result dialog.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    /** What a preference's dialog does with a new value before it keeps it. */
    private static boolean change(Preference preference, Object value) {
        // Returns the listener's verdict. False means the value is refused and nothing is stored,
        // as happens with 50 in the coefficient test.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** Settings opened from a measuring screen, with a CD-Multi on the network for the scans. */
    private NewSettingsActivity openSettings(boolean withWifi) throws Exception {
        // Each call makes a new CdMultiLan, and the app is reset to its port so the scans reach
        // it.
        lan = new CdMultiLan(new CdMulti("CD-Multi-33", 18));
        Context context = reset(lan.getPort());
        // Without Wi-Fi the settings screen opens with its no-network dialog, which the Wi-Fi
        // settings test relies on.
        if (withWifi)
            useWifi(context);
        // Built from a saved-state bundle, so the measuring screen comes back without a fresh
        // scan.
        main = Robolectric.buildActivity(ActivityMainNew.class).setup(new Bundle()).get();
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        // The device list stays disabled until it is filled. Waiting for it keeps the later
        // assertions from running ahead of the scans.
        runUntil(() -> settings.findPreference("device_select_spinner").isEnabled(), 8000);
        return settings;
    }

    @Test
    public void chosenDeviceIsSavedAndMeasuringScreenConnectsIt() throws Exception {
        Context context = reset(0);
        // The USB CD-Multi is plugged in before the measuring screen starts, so the screen can
        // find and connect it.
        CdMultiUsb.plugIn(context, new CdMulti("CD-Multi", 128), true);
        ActivityController<ActivityMainNew> main = Robolectric.buildActivity(ActivityMainNew.class).setup();
        runUntil(() -> ((Device) field(main.get(), "mCurrentDevice")).isDeviceConnected(), 8000);

        // The intent from the settings button builds the settings screen. Main is paused first, as
        // a real switch to that screen would do.
        main.get().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<NewSettingsActivity> settings = Robolectric.buildActivity(NewSettingsActivity.class, intent).setup();
        ListPreference devices = (ListPreference) settings.get().findPreference("device_select_spinner");
        runUntil(devices::isEnabled, 5000);
        // The entries are display names in this order. The USB device appears under the name given
        // to CdMulti.
        assertEquals(Arrays.asList("CD-Multi-33", "CD-Multi"), Arrays.asList(devices.getEntries()));

        // what the list's dialog does with a choice
        assertTrue(change(devices, "RalsaRixUSB88"));
        devices.setValue("RalsaRixUSB88");
        assertEquals("CD-Multi", devices.getSummary());
        // The choice must already be saved once settings is destroyed, so SettingsManager reads it
        // straight after.
        settings.pause().stop().destroy();
        assertEquals("RalsaRixUSB88", SettingsManager.getDevice(context));

        // On resume the measuring screen rereads the saved device and ends up with a connected
        // RalsaRixUSB88.
        main.resume();
        runUntil(() -> field(main.get(), "mCurrentDevice") instanceof RalsaRixUSB88
                && ((Device) field(main.get(), "mCurrentDevice")).isDeviceConnected(), 5000);
    }

    @Test
    public void numberCoefficientTypesOneTo10000AndSavesFrom100() throws Exception {
        NewSettingsActivity settings = openSettings(true);
        EditTextPreference number = (EditTextPreference) settings.findPreference("coefNum");
        // 1600 is the value before any change.
        assertEquals("1600", number.getSummary());

        // An InputFilter returns null to keep typed text and an empty string to drop it. Appending
        // 0 to 100 gives 1000 and is kept. Appending 1 to 1000 gives 10001, which is over 10000
        // and is dropped. A 0 typed into empty text is dropped too.
        android.text.InputFilter filter = number.getEditText().getFilters()[0];
        assertNull(filter.filter("0", 0, 1, new SpannedString("100"), 3, 3));
        assertEquals("", filter.filter("1", 0, 1, new SpannedString("1000"), 4, 4));
        assertEquals("", filter.filter("0", 0, 1, new SpannedString(""), 0, 0));

        // Values that pass the typing filter can still be refused on save. 50 is below 100, so the
        // summary and the stored value both stay 1600, while 2000 updates both.
        assertFalse(change(number, "50"));
        assertEquals("1600", number.getSummary());
        assertEquals(1600, SettingsManager.getNumCoeff(settings));
        assertTrue(change(number, "2000"));
        assertEquals("2000", number.getSummary());
        assertEquals(2000, SettingsManager.getNumCoeff(settings));
    }

    @Test
    public void displaySettingsAreSavedUnderTheKeysTheMeasuringScreenReads() throws Exception {
        NewSettingsActivity settings = openSettings(true);
        ListPreference colour = (ListPreference) settings.findPreference("list_color_mode");
        // The second entry of the colour-mode array, which the measuring screen must read back as
        // index 1.
        String blackWhite = settings.getResources().getStringArray(R.array.color_mode)[1];
        assertTrue(change(colour, blackWhite));
        assertEquals(blackWhite, colour.getSummary());
        // getColorModeIndex reads the preference that the list wrote, so this ties the key and the
        // array order together.
        assertEquals(1, main.getColorModeIndex(settings));

        ListPreference top = (ListPreference) settings.findPreference("topLimValue");
        // List values are stored as strings, which is how the SettingsManager getters return them.
        assertTrue(change(top, "3000"));
        assertEquals("3000", SettingsManager.getTopLimitValue(settings));
        ListPreference base = (ListPreference) settings.findPreference("baseValue");
        assertTrue(change(base, "1400"));
        assertEquals("1400", SettingsManager.getBaseValue(settings));
        ListPreference smooth = (ListPreference) settings.findPreference("ba_smooth");
        assertTrue(change(smooth, "4"));
        assertEquals("4", SettingsManager.getSmoothCoef(settings));
        Preference digits = settings.findPreference("with_digits");
        // The digits switch takes a Boolean rather than a string.
        assertTrue(change(digits, false));
        assertFalse(SettingsManager.getWithDigits(settings));
    }

    @Test
    public void clearVerificationResetsCoefficient() throws Exception {
        NewSettingsActivity settings = openSettings(true);
        // A coefficient of 3 is stored first, so the reset to 1 shows.
        settings.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0).edit().putFloat(ActivityDeviceBase.COEF_PREF, 3f).commit();
        Preference clear = settings.findPreference("clearVerification");
        // The click only asks for confirmation with the reset message. Nothing changes until the
        // positive button is pressed.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        AlertDialog dialog = latestDialog();
        assertEquals(settings.getString(R.string.reset_calibrating), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work the button posted run before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A delta of 0 means the reset must store exactly 1.
        assertEquals(1f, settings.getSharedPreferences(ActivityDeviceBase.PREFS_NAME, 0).getFloat(ActivityDeviceBase.COEF_PREF, 0), 0);
    }

    @Test
    public void lanSearchFindsAnnouncedDeviceAndSavesItsAddressAndPort() throws Exception {
        NewSettingsActivity settings = openSettings(true);
        // CdMultiLan announces itself under this name.
        lan.announce("CD-Multi-33");
        // A wrong address and port are stored first. The checks after the pick then show that the
        // search overwrote both.
        SettingsManager.setLan(settings, "127.0.0.2");
        SettingsManager.setLanPort(settings, "1");

        Preference search = settings.findPreference("LanSearch");
        search.getOnPreferenceClickListener().onPreferenceClick(search);
        // The wait allows up to 25 seconds because the result dialog only appears when the network
        // search ends.
        runUntil(() -> latestDialog() != null, 25000);
        AlertDialog dialog = latestDialog();
        // Each item reads name:port, using the port CdMultiLan listens on.
        assertEquals("CD-Multi-33:" + lan.getPort(), shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("127.0.0.1", SettingsManager.getLan(settings));
        assertEquals(Integer.toString(lan.getPort()), SettingsManager.getLanPort(settings));
    }

    @Test
    public void lanSearchWithoutServiceFindsNothing() throws Exception {
        NewSettingsActivity settings = openSettings(true);
        Preference search = settings.findPreference("LanSearch");
        search.getOnPreferenceClickListener().onPreferenceClick(search);
        // With nothing announced, the search ends in the devices-not-found toast, and latestDialog
        // stays null.
        runUntil(() -> settings.getString(R.string.devices_not_found).equals(ShadowToast.getTextOfLatestToast()), 25000);
        assertNull(latestDialog());
    }

    @Test
    public void lanSearchWithoutWifiOpensWifiSettings() throws Exception {
        NewSettingsActivity settings = openSettings(false);
        Preference search = settings.findPreference("LanSearch");
        // Without Wi-Fi the no-network dialog is already showing when the screen opens, before any
        // click.
        assertEquals(settings.getString(R.string.no_network), shadowOf(latestDialog()).getMessage());
        search.getOnPreferenceClickListener().onPreferenceClick(search);
        // The search item then opens the system Wi-Fi settings instead of searching.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiSetUpReportsSuccessWithAcknowledgingDeviceAndTimeoutWithout() throws Exception {
        NewSettingsActivity settings = openSettings(true);
        // The password saved here is sent by the set-up along with the network name and gateway.
        SettingsManager.setPass(settings, "secret");
        Preference setUp = settings.findPreference("SmartConfigKey");

        // The receiver is started before the click so that it can acknowledge.
        smartConfigDevice = new SmartConfigDevice();
        setUp.getOnPreferenceClickListener().onPreferenceClick(setUp);
        runUntil(() -> latestDialog() != null, 5000);
        assertEquals("The device is set up.", shadowOf(latestDialog()).getMessage());
        // The receiver records tab-separated key='value' fields: network name, password and
        // gateway.
        assertEquals("ssid='TestNet'\tkey='secret'\tgateway='127.0.0.1'", smartConfigDevice.settings);
        assertFalse(settings.isCalled);

        smartConfigDevice.close();
        // With the receiver closed, nothing answers the second run. Resetting the recorded dialogs
        // keeps latestDialog from returning the first success dialog at once.
        ShadowAlertDialog.reset();
        setUp.getOnPreferenceClickListener().onPreferenceClick(setUp);
        // The wait is longer because the failure message appears only after the set-up gives up
        // waiting.
        runUntil(() -> latestDialog() != null, 15000);
        assertEquals("No device answered in time.", shadowOf(latestDialog()).getMessage());
    }
}
