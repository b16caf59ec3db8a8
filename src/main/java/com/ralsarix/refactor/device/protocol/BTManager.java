/*
 * Holds one shared Bluetooth adapter for the app and the RFCOMM serial-port UUID that the meters
 * connect with, and asks the user to turn Bluetooth on.
 */
package com.ralsarix.refactor.device.protocol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.ralsarix.refactor.device.listener.InitBTListener;

import java.util.UUID;

/**
 * The Bluetooth adapter the Bluetooth meters connect through.
 */
public class BTManager {

    /** The serial port profile, for RFCOMM. */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Lazily created singleton, not synchronized; the first Context passed in decides the adapter.
     */
    private static BTManager instance;
    private final BluetoothAdapter bluetoothAdapter;

    private BTManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null when the device has no Bluetooth service, so callers of
        // getBluetoothAdapter must check for null.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public static BTManager getInstance(Context context) {
        if (instance == null) {
            instance = new BTManager(context);
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public static UUID getMyUuid() {
        return MY_UUID;
    }

    /**
     * Asks the user to switch Bluetooth on when it is off.
     */
    public void initBT(Activity activity, InitBTListener listener) {
        // When there is no adapter, or it is already on, nothing happens.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }
}
