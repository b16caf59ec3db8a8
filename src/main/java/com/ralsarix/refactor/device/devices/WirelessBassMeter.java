/*
 * Bass meter variant of BTDevice that loads its amplitude corrections from the "wireless.txt"
 * asset, reports a fixed name and uses a coefficient of 46.9.
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class WirelessBassMeter extends BTDevice {

	public WirelessBassMeter(Context context) {
		super(context);
	}

	@Override
	public InputStream getCorrectionsStream(Context context) {
		InputStream stream=null;
		try {
	        AssetManager assetManager = context.getAssets();
	        // Called from the Device constructor; null is returned if the asset is missing.
	        stream = assetManager.open("wireless.txt");
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return stream;
	}

	@Override
	public float getCoeff() {
		return 46.9f;
	}

	@Override
	public String getDeviceName() {
		return "Wireless Bass Meter";
	}

}
