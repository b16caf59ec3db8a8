/*
 * Keeps the activity bound to the DeviceManager's current device and tracks whether it is
 * connecting or connected. initDeviceFromSettings picks the current device: the saved class name
 * if the manager lists it, otherwise the first listed class, with the saved choice cleared.
 * initDevice then puts that device in RTA mode, attaches the view delegate and connects it if
 * needed; onResume repeats this unless a connect is pending. closeDevice stops and then
 * disconnects. requestPermissions asks the USB manager for access and registers a one-shot
 * receiver whose handling depends on the ActivitySaver key.
 */
package com.ralsarix.app.impl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralsarix.app.ActivitySaver;
import com.ralsarix.app.base.BaseActivity;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.usb.base.USBDeviceBase;
import com.ralsarix.refactor.device.listener.DeviceToView;
import com.ralsarix.refactor.util.SettingsManager;

public class ActivityDeviceBase extends BaseActivity {
    /**
     * Must be assigned by a subclass before onResume or initDeviceFromSettings runs, since both
     * dereference it.
     */
    protected DeviceManager mDeviceManager;
	
	protected Device mCurrentDevice;
	
    public static final String PREFS_NAME = "CYBER_DOC";
    public static final String COEF_PREF = "COEF_PREF";

    final static int USB_PERMISSION = 101;
    private DeviceToView m_delegate;
	
	@Override
	protected void onResume() {
		super.onResume();
		// While state is CONNECTING, a resume does not start a second connect; state only leaves
		// CONNECTING through stateChange or initDeviceFromSettings.
		if (state != Device.DeviceState.CONNECTING)
			initDevice();
	}
	
	private Device.DeviceState state = Device.DeviceState.UNKNOWN;
	
	protected void setDeviceDelegate(DeviceToView delegate) {
		m_delegate = delegate;
	}
	
	/**
	 * The state arrives as an enum ordinal; only the CONNECTED ordinal changes anything, and every
	 * other value leaves state as it was.
	 */
	protected void stateChange(int st) {
		if (st == Device.DeviceState.CONNECTED.ordinal()) {
			state = Device.DeviceState.CONNECTED;
		}
	}
	
	protected void initDeviceFromSettings() {

    	String deviceClassName = SettingsManager.getDevice(this);
    	
    	state = Device.DeviceState.UNKNOWN;
    	
    	boolean isPresent = false;
    	for (CharSequence className : mDeviceManager.getDeviceClassNamesList()) {
    		// The null check keeps a missing saved setting from matching any listed class.
    		if (deviceClassName != null && className.toString().equals(deviceClassName))
    			isPresent = true;
    	}
    	
    	if (isPresent) {
    		
			mDeviceManager.setCurrentDevice(mDeviceManager.getDeviceByClassName(deviceClassName));	
    		initDevice();
    	    		    		
    	} else {

    		// Fallback example: with classes [A, B] and a saved "C", A becomes current and the
    		// saved setting is cleared; with an empty list the current device is null and
    		// initDevice returns early.
    		CharSequence[] classNamesList = mDeviceManager.getDeviceClassNamesList();
			if (classNamesList.length > 0) {
				String className = classNamesList[0].toString();
				mDeviceManager.setCurrentDevice(mDeviceManager.getDeviceByClassName(className));
			} else {
				mDeviceManager.setCurrentDevice(null);
			}

			SettingsManager.clearDevice(this);
			initDevice();
    	}
	}
	
	protected void initDevice() {

		mCurrentDevice = mDeviceManager.getCurrentDevice();
		if (mCurrentDevice == null)
			return;
		mCurrentDevice.setMode(Device.ModeType.RTA);
		mCurrentDevice.setDeviceToViewListener(m_delegate);
		
		// connect is called only when the device reports it is not connected; otherwise state goes
		// straight to CONNECTED.
		if (!mCurrentDevice.isDeviceConnected()) { 
			state = Device.DeviceState.CONNECTING;
			mCurrentDevice.connect();
		}
		else {
			state = Device.DeviceState.CONNECTED;
		}
	}
	
	public void closeDevice() {
		if (mCurrentDevice == null)
			return;
		final Device device = mCurrentDevice;
		device.stop();
		// Disconnect follows stop by 300 ms on the calling thread's Looper, on the device that was
		// current at the call.
		new Handler().postDelayed(new Runnable() {	
			@Override
			public void run() {
				device.disconnect();				
			}
		}, 300);				
	}
	
	private static final String ACTION_USB_PERMISSION =
		    "com.ralsarix.app.USB_PERMISSION";
	
	class UsbReciever extends BroadcastReceiver {
		
		UsbReciever(Handler h) {
			handler = h;
		}
		
		public void setDevice(Device device) {
			m_device = device;
		}
		
		Device m_device = null;
		private final Handler handler;
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Each receiver answers one request and is then removed, with its handler thread.
			// With a handler, the broadcast only sets the ActivitySaver key to 2, on the handler
			// thread. Without one, the stored device is connected here if permission was granted
			// and it is not connected already.
			unregisterReceiver(this);
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {	
						Log.d("USB_debug", "Start connect after get permission on device: " + m_device.getDeviceName());
						ActivitySaver.getInstance().setKey(2);
					}
				});
				// quitSafely still lets the runnable posted above run before the handler thread's
				// looper stops.
				handler.getLooper().quitSafely();
			} else {
				if (m_device != null && !m_device.isDeviceConnected()
						&& intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					m_device.connect();
			}
			
		}
	}
	
	protected void requestPermissions(Device device) {
		
		// The device must be a USBDeviceBase; any other type fails this cast.
		UsbDevice usbDevice = ((USBDeviceBase)device).getDevice();

		UsbManager mUsbManager = ((UsbManager)getApplicationContext().getSystemService(Context.USB_SERVICE));
		
		// The broadcast is limited to this package, and the intent is mutable so the system can
		// add EXTRA_PERMISSION_GRANTED to it.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, USB_PERMISSION, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter ( ACTION_USB_PERMISSION );
		final HandlerThread ht = new HandlerThread ( "ht" );
		ht.start ();
		final Looper loop = ht.getLooper ();
		final Handler handler = new Handler ( loop );

		// Key 1 selects handler mode: the receiver gets the handler and runs on the new thread.
		// With any other key, the receiver runs on the main thread and the unused thread is quit
		// at once.
		UsbReciever receiver = new UsbReciever(ActivitySaver.getInstance().getKey() == 1 ? handler : null);
		receiver.setDevice(device);
		if(ActivitySaver.getInstance().getKey() == 1) {
            ContextCompat.registerReceiver(this, receiver, filter, null, handler, ContextCompat.RECEIVER_NOT_EXPORTED);
        }else {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ht.quit();
        }
		
		// The receiver is registered first so that the permission answer always has a receiver
		// waiting.
		mUsbManager.requestPermission(usbDevice, permissionIntent);			
	}
}
