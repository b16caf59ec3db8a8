/*
 * Holds device-type codes and reference levels, plus a loader that replaces
 * DeviceConsts.AMP_CORRECTORS_BY_FREQ with float values read from a text asset chosen by device
 * type.
 */
package com.ralsarix.util;

import android.content.res.AssetManager;

import com.ixlenix.Util;

import it.gerdavax.android.bluetooth.LocalBluetoothDevice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class Common
{
	public static final int DEVICE_DEFAULT = 0;
	public static final int DEVICE_WIRELESS_BASS_METER = 1;
	public static final int DEVICE_USB_BASS_METER = 2;
	public static final int DEVICE_USB_BASS_METER_PRO = 3;
	public static final int DEVICE_USB_BASS_METER_V2 = 4;
	public static final int DEVICE_USB_BASS_METER_PRO_V2 = 5;

	public static final float DEFAULT_REFERENCE = 0f;
	public static final float USB_BASS_METER_REFERENCE = 45.2f;
	public static final float WIRELESS_BASS_METER_REFERENCE = 46.4f;
	public static final float USB_BASS_METER_PRO_REFERENCE = 45.2f;
	public static final float USB_BASS_METER_V2_REFERENCE = 50.8f;
	public static final float USB_BASS_METER_PRO_V2_REFERENCE = 50.8f;

	private static final String TAG = "COMMON";
	public static LocalBluetoothDevice localBluetoothDevice;

	public static void actualizeCorrections(AssetManager am, int deviceType)
	{
		try
		{
			InputStream is;
			switch (deviceType)
			{
				case DEVICE_DEFAULT:
				// An unknown type code falls through to default.txt; the plain and Pro USB types,
				// V2 included, all read usb-bass-meter.txt.
				default:
					is = am.open("default.txt");
					break;
				case DEVICE_WIRELESS_BASS_METER:
					is = am.open("wireless.txt");
					break;
				case DEVICE_USB_BASS_METER:
				case DEVICE_USB_BASS_METER_V2:
					is = am.open("usb-bass-meter.txt");
					break;
				case DEVICE_USB_BASS_METER_PRO:
				case DEVICE_USB_BASS_METER_PRO_V2:
					is = am.open("usb-bass-meter.txt");
					break;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str;
			LinkedList<Float> correctors = new LinkedList<Float>();

			while ((str = br.readLine()) != null)
			{
				// Only the first space-separated token of each line is kept, so the line "1.5 100"
				// yields 1.5; the array gets one entry per line, in file order.
				correctors.add(Float.valueOf(str.split(" ")[0]));
			}

			int i = -1;

			// A blank or non-numeric line throws before this point, so the previous correctors
			// stay and a toast with the stack trace is shown instead.
			DeviceConsts.AMP_CORRECTORS_BY_FREQ = new float[correctors.size()];
			for (float f : correctors)
			{
				i++;
				DeviceConsts.AMP_CORRECTORS_BY_FREQ[i] = f;
			}

			br.close();
		}
		catch (Exception e)
		{
			Util.showToast("Error actualizeCorrections\n" + Util.getStackTrace(e));
		}
	}

}
