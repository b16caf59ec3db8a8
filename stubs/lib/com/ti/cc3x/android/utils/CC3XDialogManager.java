/*
 * Stand-in for TI's CC3x utilities, which no registry serves: the result dialogs of the Wi-Fi
 * set-up.
 */
package com.ti.cc3x.android.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class CC3XDialogManager {

    public static final int SUCCESS = 6;
    public static final int FAILURE = 7;
    public static final int TIMEOUT = 8;

    private final Activity activity;

    public CC3XDialogManager(Activity activity) {
        this.activity = activity;
    }

    public void showCustomAlertDialog(int id) {
        String message;
        switch (id) {
            case SUCCESS:
                message = "The device is set up.";
                break;
            case TIMEOUT:
                message = "No device answered in time.";
                break;
            default:
                message = "The device could not be set up.";
                break;
        }
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
