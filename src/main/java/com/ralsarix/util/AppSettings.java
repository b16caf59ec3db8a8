/*
 * Keeps the names of two chosen devices and stores them as Java properties in the app-private file
 * settings.dat. load fills the fields from that file, and save overwrites it with both fields.
 */
package com.ralsarix.util;

import android.app.Activity;
import android.content.Context;

import com.ralsarix.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppSettings
{
	public String firstDeviceName;
	public String secondDeviceName;

	private Activity activity;

	public AppSettings(Activity activity)
	{
		this.activity = activity;
		firstDeviceName = "";
		secondDeviceName = "";
	}


	public void load()
	{
		try
		{
			FileInputStream fis = activity.openFileInput("settings.dat");

			Properties props = new Properties();
			props.load(fis);

			fis.close();

			// A key missing from the file falls back to the device_none string. Any failure, such
			// as no file on first run, sets both names to device_none.
			firstDeviceName = props.getProperty("firstDeviceName", activity.getString(R.string.device_none));
			secondDeviceName = props.getProperty("secondDeviceName", activity.getString(R.string.device_none));
		}
		catch (Exception e)
		{
			firstDeviceName = activity.getString(R.string.device_none);
			secondDeviceName = activity.getString(R.string.device_none);
		}
	}

	public void save() throws Exception
	{
		Properties props = new Properties();

		// Properties rejects null values, so both fields must be non-null before save.
		props.setProperty("firstDeviceName", firstDeviceName);
		props.setProperty("secondDeviceName", secondDeviceName);

		FileOutputStream fos = activity.openFileOutput("settings.dat", Context.MODE_PRIVATE);
		props.store(fos, "");
		fos.close();
	}
}
