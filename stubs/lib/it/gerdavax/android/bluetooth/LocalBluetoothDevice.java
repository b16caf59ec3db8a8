/*
 * Stand-in for the gerdavax Android Bluetooth library, which no registry serves: the app only
 * names this type.
 */
package it.gerdavax.android.bluetooth;

public class LocalBluetoothDevice {
}
