/*
 * Builds a preference screen for choosing the active measurement device, setting display and
 * coefficient values, finding LAN devices, setting the buses of a LAN device over UDP, and sending
 * Wi-Fi credentials to hardware through the smart-config library. onCreate loads the XML
 * preferences, gives each setting a change listener that writes through SettingsManager, and
 * starts a device scan; its onScanComplete callback fills and enables the device selector.
 * Choosing a LanDevice adds a category of info rows and bus rows. Its Update row sends a set_cfg
 * line through the UDPServer singleton, receive answers the acknowledgment with get_cfg, and the
 * bus_dev reply refreshes the rows. A broadcast receiver keeps the stored SSID and gateway current
 * and a repeating timer warns when Wi-Fi is down; sendPacketData later reads those stored values
 * to build the FirstTimeConfig. Scans, UDP exchanges and configuration share one progress dialog
 * field, so each opener replaces the previous dialog.
 */
package com.ralsarix.app;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralsarix.R;
import com.ralsarix.app.impl.ActivityDeviceBase;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.LanDevice;
import com.ralsarix.refactor.device.listener.OnScanComplete;
import com.ralsarix.refactor.util.ConnectionWrapper;
import com.ralsarix.refactor.util.NetworkDiscovery;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.util.UDPServer;
import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.ti.cc3x.android.utils.CC3XDialogManager;
import com.ti.cc3x.android.utils.CC3XWifiManager;
import com.ti.cc3x.android.utils.CCX300Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.ServiceInfo;

/**
 * The activity is its own listener for the device selector, the scan result, smart-config events
 * and UDP replies, so all these callback paths share the fields below; receive and the two UDP
 * error callbacks hop to the UI thread with runOnUiThread before touching preferences or toasts.
 */
@SuppressWarnings("deprecation")
public class NewSettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnScanComplete,
		FirstTimeConfigListener, UDPServer.UDPServerListener{

	private static final String	TAG				= NewSettingsActivity.class.getSimpleName();
	private static final String	BASE_VALUE		= "baseValue";
	private static final String	BA_SMOOTH		= "ba_smooth";
	private static final String	COEFF_EDIT_KEY	= "coeff_edit";
	private static final String	COEFF_NUMBER_KEY	= "coefNum";
	/**
	 * These keys must match the keys in R.xml.app_settings, because findPreference looks rows up
	 * by these strings; a mismatch returns null and fails on first use in onCreate.
	 */
	private static final String	DEVICE_SELECT_KEY	= "device_select_spinner";
	private static final String	GATEWAY_EDIT_KEY		= "gateway_edit";
	private static final String	PASS_EDIT_KEY		= "password_edit";
	private static final String	SSID_EDIT_KEY		= "ssid_edit";
	private static final String	LAN_DEV_PARENT	= "lan_dev_parent";
	/**
	 * LAN_DEV_SELECTED1 to LAN_DEV_SELECTED6 key the six fixed info rows that prepareLanCategory
	 * builds. Whether the first of them exists tells it if the rows must be created or only
	 * refreshed.
	 */
	private static final String	LAN_DEV_SELECTED1	= "lan_dev_selected1";
	private static final String	LAN_DEV_SELECTED2	= "lan_dev_selected2";
	private static final String	LAN_DEV_SELECTED3	= "lan_dev_selected3";
	private static final String	LAN_DEV_SELECTED4	= "lan_dev_selected4";
	private static final String	LAN_DEV_SELECTED5	= "lan_dev_selected5";
	private static final String	LAN_DEV_SELECTED6	= "lan_dev_selected6";
	private static final String	LAN_DEV_SELECTED7	= "lan_dev_selected7";
	private static final String	LAN_DEV_SELECTED8	= "lan_dev_selected8";
	/**
	 * Used bare as the key of the Update row, and with a 1-based suffix as the key of each bus
	 * row, for example lan_dev_selected_dynamic2 for bus 2.
	 */
	private static final String	LAN_DEV_SELECTED	= "lan_dev_selected_dynamic";
	private static final String SMART_PREF_BTN = "SmartConfigKey";
	
	private EditTextPreference	mSSIDInputField = null,
								mPasswordInputField = null;
	private CheckBoxPreference 	mLanUsing = null;
	private PreferenceScreen 	parentCategory = null;
	private PreferenceCategory	lanPrefCategory = null;
	private EditTextPreference 	mGateWayInputField = null;
	private Preference 			mSendDataPackets = null;
	private CC3XWifiManager 	mCC3XWifiManager = null;
	private ProgressDialog    	progressDialog = null;
    private BroadcastReceiver 	actionFoundReciver = null, actionDiscoverReciver = null;
    private ConnectionWrapper 	mConnectionWrapper;
    /**
     * Obtained in the field initializer with this, before onCreate runs; the same manager serves
     * the scan, the selector and the current device shown in the LAN rows.
     */
    private DeviceManager 		mDeviceManager = DeviceManager.getInstance(this);
    private ListPreference 		deviceSelect, colorMode, baseValue, topLimitValue, smoothSelect;
    private CheckBoxPreference	withDigits;
    private EditTextPreference coeffEdit,
							   numberCoef;

    private Preference refresh;
	private Timer timer = new Timer();
	private static final int NO_NETWORK_DIALOG_ID = 2;
	/**
	 * Set to true only by the broadcast receiver, on a CONNECTED network state; while it is true,
	 * onResume skips the no-network dialog.
	 */
	public boolean isNetworkConnecting = false;
	private CC3XDialogManager mCC3xDialogManager = null;
	public boolean isCalled = false;

	private FirstTimeConfig firstConfig=null;

	private static final String DEMO = "DEMO";
	private static final String USB1 = "USBv1";
	private static final String USB2 = "USBv2";
	private final static String WIRELESS_BM = "Wireless Bass Meter";
	private final static String BUILT_IN = "Built-in Mic";

	private static String[] hasCoeff = {USB1,USB2,BUILT_IN};

	/**
	 * Filled by the LAN search with one entry per service name, so a service reported twice keeps
	 * only its last ServiceInfo; it is cleared before each search and read by showSelectLanDialog.
	 */
	private HashMap<String, ServiceInfo> lanDevices = new HashMap<String, ServiceInfo>();  
			
	/**
	 * Created on the main thread, so smart-config results posted from onFirstTimeConfigEvent show
	 * their dialogs on the UI thread. Codes: 6 success, 7 error, 8 timeout, matching the mapping
	 * in onFirstTimeConfigEvent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				showConnectionSuccess(msg.what);
				break;
			case 7:
				showFailureAlert(msg.what);
				break;
			case 8:
				showConnectionTimedOut(msg.what);
				break;
			}
			// Every message, whether its code is known or not, ends the transmission, so the next
			// press of the smart-config button starts a new run instead of stopping one.
			stopPacketData();
		}
	};

	/**
	 * Registered in onCreate for four Wi-Fi actions and unregistered in onDestroy; only the
	 * supplicant-connection and network-state actions change anything here.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				// On a supplicant disconnect, the stored SSID and gateway are set to empty strings
				// until a later CONNECTED event stores them again.
				if(!intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
					if (!sIsNetworkAlertVisible)	{
						getWiFiManagerInstance().isWifiConnected();
					}				
					SettingsManager.setSSID(NewSettingsActivity.this, "");
					SettingsManager.setGateway(NewSettingsActivity.this, "");
				}
			}
			
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				NetworkInfo.DetailedState state = networkInfo.getDetailedState();
			
				if (state == NetworkInfo.DetailedState.CONNECTED) {
					isNetworkConnecting = true;
					WifiInfo winfo;  
					    WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
					    winfo = mWifiManager.getConnectionInfo();
					    DhcpInfo d = mWifiManager.getDhcpInfo();
					    int gateway = d.gateway;
					    // DhcpInfo.gateway holds the first octet in its low byte, so the shifts
					    // read the bytes from low to high: 0x0101A8C0 gives 192.168.1.1.
					    String gatewayString = String.format("%d.%d.%d.%d", (gateway & 0xFF), 
					                                       ((gateway >> 8) & 0xFF),
					                                       ((gateway >> 16) & 0xFF),
					                                       ((gateway >> 24) & 0xFF));
					    // The stored SSID and gateway come from the CC3X wrapper, not from winfo
					    // or gatewayString above.
					    SettingsManager.setSSID(NewSettingsActivity.this, getWiFiManagerInstance().getCurrentSSID());
						SettingsManager.setGateway(NewSettingsActivity.this, getWiFiManagerInstance().getGatewayIpAddress());
				}
			}
		}
	};
	
	/**
	 * Removes the smartConfigCategory group from the root screen when the XML defines it. It is
	 * called last in onCreate, after parentCategory has been set.
	 */
	private void removeOldConfigs(){
		PreferenceCategory oldSmartConfig = (PreferenceCategory) findPreference("smartConfigCategory");
		if(oldSmartConfig != null){
			parentCategory.removePreference(oldSmartConfig);
		}
	}
	
	/**
	 * Connects every setting to SettingsManager and starts the first device scan and the Wi-Fi
	 * watchers. Order matters: the XML must be inflated before any findPreference call, and
	 * parentCategory must be set before removeOldConfigs or any LAN row code runs.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_settings);

		deviceSelect = (ListPreference) findPreference(DEVICE_SELECT_KEY);
		refresh = findPreference("RefreshDevKey");
		coeffEdit = (EditTextPreference) findPreference(COEFF_EDIT_KEY);
		smoothSelect = (ListPreference) findPreference(BA_SMOOTH);
		baseValue = (ListPreference) findPreference(BASE_VALUE);
		topLimitValue = (ListPreference) findPreference("topLimValue");
		withDigits = (CheckBoxPreference) findPreference("with_digits");
		colorMode = (ListPreference) findPreference("list_color_mode");
		numberCoef = (EditTextPreference) findPreference(COEFF_NUMBER_KEY);
		// The stored count goes into both the edit box and the summary, so the dialog opens
		// showing the current value.
		String numcoeff=SettingsManager.getNumCoeffString(this);
		numberCoef.getEditText().setText(numcoeff);
		numberCoef.setSummary(numcoeff);
		// The filter parses the existing text followed by the new characters and keeps the edit
		// only if the number is 1 to 10000. With 12 present, typing 3 gives 123 and is kept. A
		// leading 0, any non-digit, or a number too large for an int fails and is dropped by
		// returning an empty string.
		numberCoef.getEditText().setFilters(new InputFilter[] {
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						try {
							int result = Integer.parseInt(dest.toString()
									+ source.toString());
							if (result < 10001 && result > 0)
								return null;
						} catch (NumberFormatException nfe) {
						}
						return "";
					}
				} 
			});
		// A second check on commit narrows the range to 100 to 10000. For example, 50 passes the
		// filter but is refused here with false, so the preference keeps its old value and nothing
		// is stored.
		numberCoef.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try{
					int num=Integer.parseInt((String)newValue);
					if (num>99 && num <10001){
						numberCoef.setSummary((String)newValue);
						SettingsManager.setNumCoeff(NewSettingsActivity.this, num);
						return true;
					}				
				} catch (Exception e){				
				}	
				return false;
			}
		});
		
		// The scan is posted 100 ms after the progress dialog opens; onScanComplete closes the
		// dialog and rebuilds the selector.
		refresh.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				innerOpenDialog();
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mDeviceManager.scanDevices(NewSettingsActivity.this);
					}
				}, 100);
				return true;
			}
		});
		
		
		// Entries and values come from the same array, so the stored value is the displayed text.
		// With no stored value, the first entry becomes the default. setValue does not call the
		// change listener, so SettingsManager is written only when the user picks a value.
		colorMode.setEntries(R.array.color_mode);
		colorMode.setEntryValues(R.array.color_mode);
		String[] str_color_mode = getResources().getStringArray(R.array.color_mode);
		String color;
		if (colorMode.getValue()!=null){
			color=colorMode.getValue();
		} else {
			color=str_color_mode[0];
		}
		colorMode.setValue(color);
		colorMode.setSummary(color);
		colorMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				colorMode.setSummary((String)newValue);
				SettingsManager.setColorMode(NewSettingsActivity.this, (String)newValue);
				return true;
			}
		});
		
		// The checkbox state is read from SettingsManager and not from its own stored value, and
		// each change is written back there.
		withDigits.setChecked(SettingsManager.getWithDigits(this));
		withDigits.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsManager.setWithDigits(NewSettingsActivity.this, (Boolean)newValue);
				return true;
			}
		});
		
		// Same pattern as the color mode, but the default is the second entry, so base_values must
		// have at least two items.
		baseValue.setEntries(R.array.base_values);
		baseValue.setEntryValues(R.array.base_values);
		String[] str_base_values = getResources().getStringArray(R.array.base_values);
		String base;
		if (baseValue.getValue()!=null){
			base=baseValue.getValue();
		} else {
			base=str_base_values[1];
		}
		baseValue.setValue(base);
		baseValue.setSummary(base);
		baseValue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				baseValue.setSummary((String)newValue);
				SettingsManager.setBaseValue(NewSettingsActivity.this, (String)newValue);
				return true;
			}
		});
		
		// The default is entry index 11, so top_limit_values needs at least twelve items, or a
		// first run with no stored value throws ArrayIndexOutOfBoundsException.
		topLimitValue.setEntries(R.array.top_limit_values);
		topLimitValue.setEntryValues(R.array.top_limit_values);
		String[] str_top_limit_values = getResources().getStringArray(R.array.top_limit_values);
		String limit;
		if (topLimitValue.getValue()!=null){
			limit=topLimitValue.getValue();
		} else {
			limit=str_top_limit_values[11];
		}
		topLimitValue.setValue(limit);
		topLimitValue.setSummary(limit);
		topLimitValue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				topLimitValue.setSummary((String)newValue);
				SettingsManager.setTopLimitValue(NewSettingsActivity.this, (String)newValue);
				return true;
			}
		});
		
		smoothSelect.setEntries(R.array.ba_smooth);
		smoothSelect.setEntryValues(R.array.ba_smooth);
		String[] str_smooth_values = getResources().getStringArray(R.array.ba_smooth);
		String smooth;
		if (smoothSelect.getValue()!=null){
			smooth=smoothSelect.getValue();
		} else {
			smooth=str_smooth_values[0];
		}
		smoothSelect.setValue(smooth);
		smoothSelect.setSummary(smooth);
		smoothSelect.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smoothSelect.setSummary((String)newValue);
				SettingsManager.setSmoothCoef(NewSettingsActivity.this, (String)newValue);
				return true;
			}
		});
		
		// parentCategory is the root screen; the LAN category is added to and removed from it
		// directly.
		parentCategory = getPreferenceScreen();
		mPasswordInputField = (EditTextPreference)findPreference(PASS_EDIT_KEY);
		mSSIDInputField = (EditTextPreference)findPreference(SSID_EDIT_KEY);
		mGateWayInputField = (EditTextPreference)findPreference(GATEWAY_EDIT_KEY);

		// getCurrentDevice must not be null here. The selector stays disabled until onScanComplete
		// fills its list.
		deviceSelect.setSummary(mDeviceManager.getCurrentDevice().getDeviceName());
		deviceSelect.setEnabled(false);
		deviceSelect.setOnPreferenceChangeListener(this);
		
		// Scan all device on start
		innerOpenDialog();
		mDeviceManager.scanDevices(NewSettingsActivity.this);
		
		// reset function for calibrating
		Preference clearVerification = findPreference("clearVerification");
		if (clearVerification != null) {
			clearVerification.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Builder adb = new AlertDialog.Builder(
							NewSettingsActivity.this)
							.setIcon(R.drawable.logo)
							.setMessage(R.string.reset_calibrating)
							.setPositiveButton(R.string.ans_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// This writes 1.0f straight to COEF_PREF in the
											// PREFS_NAME file. commit() writes it synchronously
											// before the dialog closes.
											SharedPreferences preferences = getSharedPreferences(
													ActivityDeviceBase.PREFS_NAME,
													Context.MODE_PRIVATE);
											SharedPreferences.Editor prefEditor = preferences
													.edit();
											prefEditor
													.putFloat(ActivityDeviceBase.COEF_PREF, 1.0f);
											prefEditor.commit();
										}
									}).setNegativeButton(R.string.ans_no, null);
					adb.setTitle(R.string.app_name);
					adb.show();
					return true;
				}
			});
		}
		// LAN search button for devices
		Preference lanSearch = findPreference("LanSearch");
		if (lanSearch != null) {
			// self is captured because, inside the nested listeners, this refers to the anonymous
			// class.
			final NewSettingsActivity self = this;     
			lanSearch.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					//check network
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifi.getConnectionInfo();
					// An address of 0 means Wi-Fi is on but has no address assigned, so both cases
					// open the system Wi-Fi settings instead of searching.
					int ip = wifiInfo.getIpAddress();
					
					if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED || ip == 0) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));						
					} else {				
						
						innerOpenDialog();
						// Cleared before each search so that names from an earlier search do not
						// reappear in the list.
						lanDevices.clear();
						// Collect all found devices
						mConnectionWrapper = new ConnectionWrapper(getApplicationContext(), 18000, new ConnectionWrapper.OnCreatedListener() {
							
							@Override
							public void onCreated() {
								// Discovery starts only after the wrapper reports onCreated.
								// onFound may fire many times; timeout ends the search and moves
								// to the UI thread to show either the list or a toast.
								mConnectionWrapper.findServers(new NetworkDiscovery.OnFoundListener() {
									
									@Override
									public void onFound(ServiceInfo service) {
										String devName = service.getName();
										lanDevices.put(devName, service);
									}

									@Override
									public void timeout() {
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												
												innerCloseDialog();
												if (lanDevices.size()>0) {
													showSelectLanDialog();
												} else {
													Toast.makeText(self, R.string.devices_not_found, Toast.LENGTH_SHORT).show();
												}
												
											}
										});
									}
								});
							}
						});
					}
					return true;
				}
			});
		}
		// Unlike the SSID and gateway fields, no summary is set here, so the password text is
		// never shown on screen. An exception while storing rejects the change.
		mPasswordInputField.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String passWord = ((String)newValue);
				try {
					SettingsManager.setPass(NewSettingsActivity.this, passWord);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		});
		// The summary is updated before storing, so it shows the new text even if storing throws
		// and the change is rejected.
		mSSIDInputField.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String ssid = ((String)newValue);
				mSSIDInputField.setSummary(ssid);
				try {					
					SettingsManager.setSSID(NewSettingsActivity.this, ssid);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		});
		mGateWayInputField.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String gateWayString = ((String)newValue);
				mGateWayInputField.setSummary(gateWayString);
				try {
					SettingsManager.setGateway(NewSettingsActivity.this, gateWayString);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		});
		mSendDataPackets = findPreference(SMART_PREF_BTN);

		// Each press toggles smart-config transmission through sendPacketData; its exceptions are
		// logged here and the click still counts as handled.
		if(mSendDataPackets != null) {

			mSendDataPackets.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					try{
						sendPacketData();

					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		}

		// initData uses mSSIDInputField and mGateWayInputField, so it must come after their
		// lookups above.
		initData();

		timerDelayForAPUpdate();

		// Two of these four actions have no branch in the receiver and arrive without effect.
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(broadcastReceiver, intentFilter);

		removeOldConfigs();
	}
	
	/**
	 * Creates the CC3X wrapper on first use and reuses it afterwards; the receiver, the timer,
	 * onResume and initData all get it through here.
	 */
	public CC3XWifiManager getWiFiManagerInstance() {  
		if (mCC3XWifiManager==null) {
			mCC3XWifiManager = new CC3XWifiManager(NewSettingsActivity.this);
		}
		return mCC3XWifiManager;
	}
		
	/**
	 * Lists the found service names in HashMap iteration order. A pick stores the first host
	 * address of that service, and a port that SettingsManager derives from its name.
	 */
	private void showSelectLanDialog() {
		Builder builder = new AlertDialog.Builder(NewSettingsActivity.this);
		final String[] names = lanDevices.keySet().toArray(new String[lanDevices.size()]);
		builder.setTitle(R.string.select_lan_device)
				.setItems(names,
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog,
									int which) {
								String[] addresses = lanDevices.get(names[which]).getHostAddresses();
								
								SettingsManager.setLan(
										NewSettingsActivity.this, addresses[0]);
								
								String port = SettingsManager.devicePort(names[which]);
								SettingsManager.setLanPort(
										NewSettingsActivity.this, port);
							}
						});
		AlertDialog d = builder.create();
		d.show();
	}
	
	/**
	 * The SSID is stored only when the wrapper reports a non-empty one, so an SSID already stored
	 * survives while Wi-Fi is down; the gateway is always stored.
	 */
	private void initData() {
		if (getWiFiManagerInstance().getCurrentSSID() != null &&
				getWiFiManagerInstance().getCurrentSSID().length() > 0) {
			SettingsManager.setSSID(NewSettingsActivity.this, getWiFiManagerInstance().getCurrentSSID());
			mSSIDInputField.setSummary(getWiFiManagerInstance().getCurrentSSID());
		}
		
		SettingsManager.setGateway(NewSettingsActivity.this, getWiFiManagerInstance().getGatewayIpAddress());
		mGateWayInputField.setSummary(getWiFiManagerInstance().getGatewayIpAddress());
	}

	/**
	 * Runs after each scan. If the stored class name is among the scanned class names, that device
	 * stays selected. Otherwise, say B is stored and the scan returned A and C, then A becomes
	 * current and the stored choice is cleared. An empty scan shows None.
	 */
	private void setDeviceList() {
		String current = SettingsManager.getDevice(this);
		deviceSelect.setEntries(mDeviceManager.getDeviceNamesList());
		deviceSelect.setEntryValues(mDeviceManager.getDeviceClassNamesList());
		// Verify that device in settings is in list of devices 
		boolean isOK = false;
		for (CharSequence device: mDeviceManager.getDeviceClassNamesList()){
			if (current!=null && device.toString().equals(current)){
				isOK=true;
				break;
			}
		}
		if (isOK){
			// setDefaultValue only matters when the ListPreference has no persisted value of its
			// own.
			deviceSelect.setDefaultValue(SettingsManager.getDevice(this));
			setDevice(SettingsManager.getDevice(this));	
		} else {
			CharSequence[] devices = mDeviceManager.getDeviceClassNamesList();
			if (devices.length>0){
				setDevice(devices[0].toString());
				deviceSelect.setSummary(mDeviceManager.getCurrentDevice().getDeviceName());
			} else {
				deviceSelect.setSummary("None");
			}
			SettingsManager.clearDevice(this);
		}
		
		// When the scan found nothing, no setDevice call happened, so this decides by whatever
		// device was current before.
		showLanPrefs(mDeviceManager.getCurrentDevice());
	}

	/**
	 * The LAN rows belong to a chosen LanDevice and are removed for any other device.
	 */
	private void showLanPrefs(Device device) {
		if (device instanceof LanDevice) addLanPrefs(device); else clearLanCategory();
	}
	
	/**
	 * Reuses the LAN category if it is already on the screen, otherwise creates it at order 0.
	 * Whether the first info row exists decides if prepareLanCategory creates new rows or
	 * refreshes the existing ones.
	 */
	private void addLanPrefs(Device device) {
			lanPrefCategory = (PreferenceCategory) parentCategory.findPreference(LAN_DEV_PARENT);
			if (lanPrefCategory==null) {
				lanPrefCategory = new PreferenceCategory(this);
				parentCategory.addPreference(lanPrefCategory);
				lanPrefCategory.setOrder(0);
			}	
			lanPrefCategory.setKey(LAN_DEV_PARENT);
			lanPrefCategory.setTitle(R.string.next_lab_config);
			Preference lanPref1 = lanPrefCategory.findPreference(LAN_DEV_SELECTED1);
			prepareLanCategory(lanPrefCategory, lanPref1==null,(LanDevice)device);
	}

	
	/**
	 * Switches only when the name differs, ignoring case, from the current device's simple class
	 * name, so selecting the current device again keeps the same instance.
	 */
	private void setDevice(String name) {
		Device currentDevice = mDeviceManager.getCurrentDevice();
		if (currentDevice == null || !name.equalsIgnoreCase(currentDevice.getClass().getSimpleName())) {
			Log.d(TAG, "Set current device: " + name);
			mDeviceManager.setCurrentDevice(mDeviceManager.getDeviceByClassName(name));
		}
	}
		
	/**
	 * The home button closes the screen; onStop then saves the selected device.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when no dialog is open. Clearing the field tells the openers there is nothing
	 * left to dismiss.
	 */
	private void innerCloseDialog() {
		if (progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		
	}
	
	/**
	 * Dismisses any dialog still open, so at most one progress dialog is referenced. The user
	 * cannot cancel it; it is closed by innerCloseDialog or replaced by the next opener.
	 */
	private void innerOpenDialog() {
		if (progressDialog!=null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.scanning));
        progressDialog.setCancelable(false);
        progressDialog.show();
	}
	
	/**
	 * Cancelling this dialog stops transmission as well as closing it, so isCalled returns to idle
	 * and the next button press starts a new run.
	 */
	private void innerOpenDialogWithCancel() {
		if (progressDialog!=null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.configuring));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				stopPacketData();
				innerCloseDialog();
			}
		});
        progressDialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// While no alert is flagged, returning to the screen shows the no-network dialog unless
		// Wi-Fi is connected or a CONNECTED broadcast has already arrived.
		if (!sIsNetworkAlertVisible) {
			if(!isNetworkConnecting
					&& !getWiFiManagerInstance().isWifiConnected()) {
				showDialog(NO_NETWORK_DIALOG_ID);
			}
			sIsNetworkAlertVisible = false;
		}	
	}

	/**
	 * The UDP listener is removed first, so replies that arrive after the screen stops no longer
	 * call back here. The selector's value is then saved and transmission stopped; any exception
	 * from these two steps is only logged.
	 */
	@Override
	protected void onStop() {
		UDPServer server = UDPServer.getInstance();
		if (server!=null) server.removeListener(this);
		super.onStop();		
		try {
			SettingsManager.setDevice(this, deviceSelect.getValue());
			stopPacketData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the no-network id is built here; the dialog has a single OK button that closes it.
		if (id == NO_NETWORK_DIALOG_ID)
			return new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.no_network)
					.setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// actionFoundReciver and actionDiscoverReciver are unregistered only if set, while
		// broadcastReceiver is always unregistered, matching its registration in onCreate.
		if(actionFoundReciver != null) {
			unregisterReceiver(actionFoundReciver);
		}

		if(actionDiscoverReciver != null) {
			unregisterReceiver(actionDiscoverReciver);
		}

		timer.cancel();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Registered only on the device selector in onCreate. newValue is an entry value, which
	 * setDeviceList fills with class names; returning true lets the ListPreference store it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String devName = (String)newValue;
		setDevice(devName);
		Device device = mDeviceManager.getCurrentDevice();
		deviceSelect.setSummary(device.getDeviceName());
		showLanPrefs(device);
		
		return true;
	}

    /**
     * Called by DeviceManager when scanning ends; the selector is enabled only now, once it has
     * entries.
     */
    @Override
    public void onScanComplete(DeviceManager.ManagerType type, ArrayList<Device> scanned) {
    	innerCloseDialog();
    	setDeviceList();
    	deviceSelect.setEnabled(true);
    }
	
    /**
     * Looks the LAN category up by key and removes it from the root screen if present.
     */
    private void clearLanCategory() {
    	lanPrefCategory = (PreferenceCategory) parentCategory.findPreference(LAN_DEV_PARENT);
    	if (lanPrefCategory!=null) {
    		parentCategory.removePreference(lanPrefCategory);
    	}
    }
    
    /**
     * Fills the LAN category for dev: six info rows with summaries from its device info, one row
     * per bus up to channelCount, and an Update row. With first true, the six info rows are
     * created; otherwise the existing rows are found by key and updated. Bus rows and the Update
     * row are always looked up first and created only if missing.
     */
    private void prepareLanCategory(PreferenceCategory rootCategory, boolean first,LanDevice dev) {
    	final NewSettingsActivity self = this;
    		Preference lanPref;
    		
    		if (first) {
    			lanPref = new Preference(this);
    		} else {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED1);
    		}
    		rootCategory.addPreference(lanPref);
			lanPref.setTitle("name");
			lanPref.setKey(LAN_DEV_SELECTED1);
			lanPref.setSummary(dev.getDevInfo().getName());
    		
    		if (first) {
    			lanPref = new Preference(this);
    		} else {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED2);
    		}
    		rootCategory.addPreference(lanPref);							
			lanPref.setKey(LAN_DEV_SELECTED2);
			lanPref.setTitle("Serial number");
			lanPref.setSummary(dev.getDevInfo().getSerial_number());
    			   		
    		
    		if (first) {
    			lanPref = new Preference(this);
    		} else {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED3);
    		}
    		rootCategory.addPreference(lanPref);							
			lanPref.setKey(LAN_DEV_SELECTED3);
			lanPref.setTitle("Firmware version");
			lanPref.setSummary(dev.getDevInfo().getSoft_ver());
						
			if (first) {
    			lanPref = new Preference(this);
    		} else {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED4);
    		} 
    		rootCategory.addPreference(lanPref);							
			lanPref.setKey(LAN_DEV_SELECTED4);
			lanPref.setTitle("Protocol version");
			lanPref.setSummary(dev.getDevInfo().getProtocol_ver());
			
			if (first) {
    			lanPref = new Preference(this);
    		} else {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED5);
    		}
    		rootCategory.addPreference(lanPref);							
			lanPref.setKey(LAN_DEV_SELECTED5);
			lanPref.setTitle("WiFi version");
			lanPref.setSummary(dev.getDevInfo().getWifi_mode());
			
			if (first) {
    			lanPref = new Preference(this);
    		} else {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED6);
    		}
    		rootCategory.addPreference(lanPref);							
			lanPref.setKey(LAN_DEV_SELECTED6);
			lanPref.setTitle("Battery status");
			lanPref.setSummary(dev.getDevInfo().getBat());
			
			// Buses are numbered from 1. The switch sets summaries only for buses 1 to 4, so a bus
			// above 4 gets a row with its title alone.
			for (int i=1;i<=dev.getDevInfo().channelCount();i++) {
    			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED+Integer.toString(i));
	    		if (lanPref==null) {
	    			lanPref = new Preference(this);
	    			lanPrefCategory.addPreference(lanPref);
	    			lanPref.setKey(LAN_DEV_SELECTED+Integer.toString(i));
	    		}
	    		lanPref.setTitle("bus_dev"+Integer.toString(i));
	    		
	    		switch (i) {
					case 1:
						lanPref.setSummary(SettingsManager.nameLanDeviceByCode(dev.getDevInfo().getPort1()));
	    				break;
					case 2:
						lanPref.setSummary(SettingsManager.nameLanDeviceByCode(dev.getDevInfo().getPort2()));
	    				break;
					case 3:
						lanPref.setSummary(SettingsManager.nameLanDeviceByCode(dev.getDevInfo().getPort3()));
	    				break;
					case 4:
						lanPref.setSummary(SettingsManager.nameLanDeviceByCode(dev.getDevInfo().getPort4()));
						break;
				}
	    		
	    		final int selectedDev = i;
	    		
	    		// Picking from the list only changes the row's summary; nothing is sent until
	    		// Update is pressed. Bus 1 has no None entry, and buses 3 and 4 offer only None
	    		// and SPL Sensor.
	    		lanPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						String[] names=null;
						switch (selectedDev) {
						case 1:
							names = new String[] {"SPL Sensor","RTA Microphone","Power Sensor"};
							break;
						case 2:
							names = new String[] {"None","SPL Sensor","Power Sensor"};
							break;
						case 3:
							names = new String[] {"None","SPL Sensor"};
							break;
						case 4:
							names = new String[] {"None","SPL Sensor"};
							break;
						}
						
						final String[] choices = names;
						AlertDialog.Builder builder = new AlertDialog.Builder(self);
						builder.setTitle("Select device")
						.setItems(names, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			               lanPrefCategory.findPreference(LAN_DEV_SELECTED+Integer.toString(selectedDev)).setSummary(choices[which]);
			               }
			        	});
						Dialog d = builder.create();
						d.show();
						return true;
					}
				});
	    		
			}
			
			lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED);
			if (lanPref==null) {
				lanPref = new Preference(this);
				lanPrefCategory.addPreference(lanPref);
				lanPref.setKey(LAN_DEV_SELECTED);
			}
			lanPref.setTitle("Update");
			// Builds one line from the current bus row summaries, turned back into codes. With
			// rows for buses 1 and 2 it is set_cfg, a tab, bus_dev1='c1', a tab, bus_dev2='c2',
			// then a newline, where c1 and c2 are the codes for their summaries. Buses without a
			// row are left out.
			lanPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					StringBuilder data = new StringBuilder("set_cfg");
					for (int i=1;i<5;i++) {
			    		Preference lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED+Integer.toString(i));
			    		if (lanPref!=null) {
			    			String dev = lanPref.getSummary().toString();			    			
			    			data.append("\t").append("bus_dev"+Integer.toString(i)+"='"+SettingsManager.codeLanDeviceByName(dev)+"'");
			    		}
					}
					data.append("\n");
					
					// The screen registers as a listener before sending, so the acknowledgment
					// reaches receive. When no server instance exists, nothing is sent and no
					// dialog opens.
					UDPServer server = UDPServer.getInstance();
					if (server!=null) { 
						server.addListener(self);
						server.sendMessage(data.toString());
						innerOpenDialog();
					}
					return true;
				}
			});
    }
    
    /**
     * Applies a bus_dev reply. The current LanDevice reloads its port info from it, then each bus
     * 1 to 4 with a non-empty value in the reply gets its row created or updated with the name for
     * that code. Buses missing from the reply keep their rows. Expects lanPrefCategory to refer to
     * the LAN category set by addLanPrefs.
     */
    private void updatePefDeviceInfo(String data) {
		final NewSettingsActivity self = this;
		Device device = mDeviceManager.getCurrentDevice();
		if (device instanceof LanDevice) {
			((LanDevice)device).getDevInfo().loadPortsInfo(data);
		}
		
		for (int i=1;i<5;i++) {
			String name = SettingsManager.paramByStringId(data, "bus_dev"+Integer.toString(i));
			if (name.length()>0) {
			
				Preference lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED+Integer.toString(i));
				if (lanPref==null) {
					lanPref = new Preference(this);
					lanPrefCategory.addPreference(lanPref);
					lanPref.setKey(LAN_DEV_SELECTED+Integer.toString(i));
				}
				lanPref.setTitle("bus_dev"+Integer.toString(i));
				lanPref.setSummary(SettingsManager.nameLanDeviceByCode(name));
				
				final int selectedDev = i;
	    		
	    		lanPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						String[] names=null;
						switch (selectedDev) {
							case 1:
								names = new String[] {"SPL Sensor","RTA Microphone","Power Sensor"};
								break;
							case 2:
								names = new String[] {"None","SPL Sensor","Power Sensor"};
								break;
							case 3:
								names = new String[] {"None","SPL Sensor"};
								break;
							case 4:
								names = new String[] {"None","SPL Sensor"};
								break;
						}
						
						final String[] choices = names;
						AlertDialog.Builder builder = new AlertDialog.Builder(self);
						builder.setTitle("Select device")
						.setItems(names, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			               lanPrefCategory.findPreference(LAN_DEV_SELECTED+Integer.toString(selectedDev)).setSummary(choices[which]);
			               }
			        	});
						Dialog d = builder.create();
						d.show();
						return true;
					}
				});
				
			}
			
		}
		
		// Rebuilds the Update row the same way prepareLanCategory does, here taking its title from
		// the string resource.
		Preference lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED);
		if (lanPref==null) {
			lanPref = new Preference(this);
			lanPrefCategory.addPreference(lanPref);
			lanPref.setKey(LAN_DEV_SELECTED);
		}
		lanPref.setTitle(R.string.update);
		lanPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				StringBuilder data = new StringBuilder("set_cfg");
				for (int i=1;i<5;i++) {
		    		Preference lanPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED+Integer.toString(i));
		    		if (lanPref!=null) {
		    			String dev = lanPref.getSummary().toString();			    			
		    			data.append("\t").append("bus_dev"+Integer.toString(i)+"='"+SettingsManager.codeLanDeviceByName(dev)+"'");
		    		}
				}
				data.append("\n");
				
				UDPServer server = UDPServer.getInstance();
				if (server!=null) { 
					server.addListener(self);
					server.sendMessage(data.toString());
					innerOpenDialog();
				}
				return true;
			}
		});
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        CCX300Utils.isScreenXLarge(getApplicationContext());
    }
	
	/**
	 * The three alert methods share one lazily created dialog manager and pass the handler code
	 * straight to it.
	 */
	private void showFailureAlert(int what) {
		if(mCC3xDialogManager == null) {
			mCC3xDialogManager = new CC3XDialogManager(this);
		}
		mCC3xDialogManager.showCustomAlertDialog(what);
	}

	private void showConnectionSuccess(int what) {
		if(mCC3xDialogManager == null) {
			mCC3xDialogManager = new CC3XDialogManager(this);
		}
		mCC3xDialogManager.showCustomAlertDialog(what);
	}

	private void showConnectionTimedOut(int what) {
		if(mCC3xDialogManager == null) {
			mCC3xDialogManager = new CC3XDialogManager(this);
		}
		mCC3xDialogManager.showCustomAlertDialog(what);
	}
	
    /**
     * Static, so every instance of this screen shares the value; the receiver, onResume and the
     * timer skip their Wi-Fi alerts while it is true.
     */
    public static boolean sIsNetworkAlertVisible = false;
	
	/**
	 * isCalled makes the button a toggle: the first press starts transmitting and the next one
	 * stops it. If the config object can't be built, the flag is cleared again and the error goes
	 * to the caller.
	 */
	private void sendPacketData() throws Exception {
			if(!isCalled) {
				isCalled=true;

				try {
					firstConfig= getFirstTimeConfigInstance(this);
				} catch (Exception e) {
					isCalled=false;
					Log.e("sendPacketData error", "" + e.getLocalizedMessage());
					throw e;
				}
				// transmitSettings starts sending; the outcome arrives later through
				// onFirstTimeConfigEvent and the handler.
				firstConfig.transmitSettings();

				innerOpenDialogWithCancel();
			} else {

				// A press while transmitting stops it, provided a config object exists.
				if(firstConfig!=null)
					stopPacketData();
			}
	}

	/**
	 * Clears isCalled before calling stopTransmitting, so an exception from the library still
	 * leaves the toggle idle. It is reached from the handler, the dialog cancel, onStop and a
	 * second button press, and does nothing when not transmitting.
	 */
	private void stopPacketData() {
			if (isCalled) {
				try {
					isCalled=false;
					firstConfig.stopTransmitting();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
	}
	/**
	 * Reads the SSID, password and gateway stored by the input fields, initData and the broadcast
	 * receiver, and passes them to the constructor in the order password, null, gateway, SSID.
	 */
	private FirstTimeConfig getFirstTimeConfigInstance(FirstTimeConfigListener listnerObj) throws Exception {

		String ssid = SettingsManager.getSSID(this);
		String pwd = SettingsManager.getPass(this);
		String gateway = SettingsManager.getGateway(this);

		FirstTimeConfig firstTimeConfig = new FirstTimeConfig(listnerObj, pwd, null, gateway, ssid);
		return firstTimeConfig;

	}
	
	/**
	 * The first check runs 1000 ms after onCreate, then every 180000 ms, which is every three
	 * minutes, on the UI thread. Each run shows the no-network dialog if Wi-Fi is down. onDestroy
	 * cancels the timer.
	 */
	void timerDelayForAPUpdate() {
		timer.scheduleAtFixedRate( new TimerTask() {
			public void run() {
				NewSettingsActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (!sIsNetworkAlertVisible)	{
							if (!getWiFiManagerInstance().isWifiConnected()) {
								showDialog(NO_NETWORK_DIALOG_ID);
							}
						}
					}
				});
			}
		}, 1000, 180000);		
	}

	// UDP callbacks
	@Override
	public void receive(final UDPServer sender,final String message,final String host){
		// A message containing bus_dev refreshes the bus rows, after which the listener is removed
		// and the dialog closed. Any other message is taken as an acknowledgment: it is shown as a
		// toast and answered with get_cfg, so the device's reply updates the rows. With no server
		// instance, this falls through to the cleanup.
		final NewSettingsActivity self=this;
		runOnUiThread(new Runnable(){
			public void run(){
				if(message.contains("bus_dev")){
					updatePefDeviceInfo(message);
				}				
				else {
					Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
					//send get_config
					UDPServer server = UDPServer.getInstance();
					if (server!=null) { 
						server.addListener(self);
						server.sendMessage("get_cfg\n");
						innerOpenDialog();
						// The listener and dialog stay for the reply to get_cfg.
						return;
					}
				}				
				sender.removeListener(self);
				innerCloseDialog();				
			}
		});
	}
	
	@Override
	public void receiveError(final UDPServer sender,final String error){
		// Shows the error as a long toast and ends the exchange by removing the listener and
		// closing the dialog.
		final NewSettingsActivity self=this;
		runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(self, error, Toast.LENGTH_LONG).show();				
				sender.removeListener(self);
				innerCloseDialog();				
			}
		});
	}
	
	@Override
	public void sendMesageError(final UDPServer sender,final String error){
		// Same cleanup as receiveError, here for a message that could not be sent.
		final NewSettingsActivity self=this;
		runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(self, error, Toast.LENGTH_LONG).show();				
				sender.removeListener(self);
				innerCloseDialog();				
			}
		});		
	}
	
	@Override
	public void receivePacket(UDPServer sender, byte[] datagramPacket,
			String formattedResponse, int lanFFTLength) {
		// Closes the progress dialog only; the listener stays registered.
		innerCloseDialog();
	}

	/**
	 * Events are turned into handler messages, so the dialogs are shown through the handler and
	 * not from this callback. error may be null; the resulting exception is swallowed by the empty
	 * catch.
	 */
	@Override
	public void onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent event, Exception error) {
		try {
			error.printStackTrace();
		}catch (Exception ex){}
		// Maps the event to handler codes 6, 7 and 8; any other event sends nothing.
		switch(event) {
			case FTC_TIMEOUT:
				handler.sendEmptyMessage(8);
				break;
			case FTC_SUCCESS:
				handler.sendEmptyMessage(6);
				break;
			case FTC_ERROR:
				handler.sendEmptyMessage(7);
				break;
		}
	}
}
