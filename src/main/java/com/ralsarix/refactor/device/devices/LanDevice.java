/*
 * Device reached over UDP through the shared UDPServer instance, with its state kept as a
 * DeviceState ordinal in mState. connect sends "init" and marks the state CONNECTING. The reply is
 * handled on the main thread and either confirms the link (CONNECTED) or reports it lost
 * (UNKNOWN), after which start sends "start_measure". Incoming packets are decoded into 16-bit
 * values and passed to the DeviceToView listener in batches of getBlockSize()/2.
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.ralsarix.R;
import com.ralsarix.refactor.device.protocol.LanManager;
import com.ralsarix.refactor.util.UDPServer;
import com.ralsarix.util.Connectivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedList;

public class LanDevice extends Device implements UDPServer.UDPServerListener {
	
	private static final String TAG = "LanDevice";
	
	private String address;
	
	private final LinkedList<Integer> tempValsList = new LinkedList<Integer>();
	private int maxChannel;
	private boolean isStarted = false;
	private LanManager mLanManager;
	/**
	 * Starts at 0, which is the ordinal of UNKNOWN.
	 */
	public int mState;
	private UDPServer udpServer;
	/**
	 * Assigned only after super() returns, so it is still null while the Device constructor loads
	 * corrections.
	 */
	private Context context;

	private DevInfo devInfo;

	public LanDevice(Context context) {
		super(context);
		setDeviceType(DeviceType.CD_MULTI_33);
		mLanManager = LanManager.getInstance(context);
		udpServer = UDPServer.getInstance();
		this.context = context;
	}

	public DevInfo getDevInfo() {
		return devInfo;
	}

	public void setDevInfoByString(String devInfoString) {
		devInfo = new DevInfo(devInfoString);
	}

	@Override
	public String getDeviceName() {
		return context.getString(R.string.cd_multi_33);
	}

	@Override
	public ProtocolType getProtocolType() {
		return ProtocolType.LAN;
	}

	@Override
	public boolean isDeviceConnected() {
		return (getState()==DeviceState.CONNECTED.ordinal());
	}
	
	@Override
	public InputStream getCorrectionsStream(Context context) {
		InputStream stream=null;
		try {
	        AssetManager assetManager = context.getAssets();
	        stream = assetManager.open("next_lab_spl.txt");
	    } catch (IOException e) {
	        Log.e(TAG, e.getMessage());
	    }
		return stream;
	}

	/**
	 * Matches the device name against a String, ignoring case; a null or non-String argument ends
	 * in a caught exception and false.
	 */
	@Override
	public boolean isEqual(Object otherDevice) {
		try{
			String name = getDeviceName().toLowerCase();
			return name.equals(((String)otherDevice).toLowerCase());
		}catch(Exception e) {return false;}
	}

	@Override
	public void start(int commandCode) {
		// commandCode is not used. When not connected, this only begins connecting, and measuring
		// needs another start call after the state becomes CONNECTED.
		if(isStarted) return;
		if( getState() != DeviceState.CONNECTED.ordinal() ) {
			connect();
		} else {
			try {
				Log.d(TAG, "Start Lan Device measure...");
				// Set before the sends so that a repeat call returns early; it is reset if they
				// throw.
				isStarted = true;
				udpServer.startServer();
				udpServer.sendMessage("start_measure\n");
		    	
			} catch(Exception e) {
				isStarted = false;
				Log.e(TAG, "" + e.getMessage());
			}
		}
	}

	@Override
	public void stop() {
		try {
			Log.d(TAG, "Stop Lan Device measure...");
			isStarted = false;
			udpServer.sendMessage("stop_measure\n");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hold() {
	}

	@Override
	public void setReady(boolean statusReady) {
	}
	
	
	@Override
	public void connect() {
		boolean isWifiConnected = Connectivity.isConnectedWifi(context);
		// Skips a repeated request while a handshake is pending, and does nothing without Wi-Fi.
		if (mState != DeviceState.CONNECTING.ordinal() && isWifiConnected) {

			Log.d(TAG, "Send Init message....");
	
			//init recieving packets
			isStarted = false;
			udpServer.addListener(this);
			udpServer.startServer();
	    	udpServer.sendMessage("init\n");
	    	setState(DeviceState.CONNECTING.ordinal());
		}else if (!isWifiConnected){
			Log.d(TAG, "WiFi is not connected. Connect() aborted....");
		}
	}

	@Override
	public void disconnect() {
		isStarted = false;
    	udpServer.stopServer();
    	udpServer.removeListener(this);
		// Either way the state ends as UNKNOWN; the view is told only when a listener is set.
		if(getDeviceToViewListener()!=null)
			setState(DeviceState.UNKNOWN.ordinal());
		else
			mState = DeviceState.UNKNOWN.ordinal();
	}

	public int getState() {
		return mState;
	}
	
	public void setState(int state) {
		// Logs the previous state. The listener runs before mState changes, so getState() inside
		// onStateChanged still returns the old value.
		Log.d(TAG, "State setted: " + getState());
		if(getDeviceToViewListener()!=null) {
			getDeviceToViewListener().onStateChanged(this, state);
		}
		this.mState = state;
	}

	// update UI on connection lost
	private void connectionLost() {
		isStarted = false;
		Log.e(TAG, "Connection lost");
		setState(DeviceState.UNKNOWN.ordinal());
		if(getDeviceToViewListener()!=null) {
			getDeviceToViewListener().onDisconnect(this);
		}
	}

	// update UI on connection failure
	private void connectionFailed() {
		isStarted = false;
		Log.d(TAG, "Connection failed");
		setState(DeviceState.UNKNOWN.ordinal());
		if(getDeviceToViewListener()!=null) {
			getDeviceToViewListener().onCannotConnect(this);
		}
	}

	private void connected(LanDevice connectedDevice) {
		Log.d(TAG, "connected");
		if(getDeviceToViewListener()!=null) {
			// The view gets the name before the CONNECTED state change.
			getDeviceToViewListener().onDeviceName(this, getDeviceName());
		}
		setState(DeviceState.CONNECTED.ordinal());
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	@Override
	public float getCoeff() {
		// SPL falls through to 52.7.
		switch (getMode()) {
			case RTA: {
				return -28.7f;
			}
			case BASSRIDE: {
				return 59.7f;
			}
		}
		return 52.7f;
	}

	@Override
	public void receive(final UDPServer con, final String message, String currentIP) {
		final LanDevice dev = this;
		// Replies are handled on the main looper, so listener calls happen on the UI thread. Any
		// reply not starting with "no init" counts as a confirmation.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(message.startsWith("no init")) {
	    			connectionLost();
	    		} else {
	    			connected(dev);
	    		}
			}
		});
	}

	@Override
	public void receiveError(UDPServer con, final String ip) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(ip!=null) {
					Log.e(TAG, ip);
				}
				connectionFailed();
	    	}
		});
	}

	@Override
	public void sendMesageError(final UDPServer con, String message) {
		// Unlike receive and receiveError, this runs on the calling thread without posting to the
		// main looper.
		setState(DeviceState.UNKNOWN.ordinal());
		if (getDeviceToViewListener() != null) {
			getDeviceToViewListener().onCannotConnect(this);
		}
	}

	@Override
	public void receivePacket(UDPServer con, final byte[] packet,
			String currentIP, int port) {
    	// Clearing first drops any partial batch left over from the previous packet.
    	tempValsList.clear();
    	IntBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
    	int[] array = new int[buffer.remaining()];
    	buffer.get(array);
    	int readValsListSize = getBlockSize();
    	// values are little-endian 16-bit pairs; the last two bytes are skipped
		for(int i=0; i<packet.length-2; i+=2) {
			// The low byte is made unsigned and the high byte stays signed, giving a signed value.
			// Bytes 0x34,0x12 give 52 + 4608 = 4660, and 0xFF,0xFF give 255 - 256 = -1.
			int d = packet[i]; if(d<0) d+=256;
			int ss = d + (packet[i + 1] << 8);
			tempValsList.add(ss);
			// With CD_MULTI_33 a batch is 18/2 = 9 values. Each batch is sent as a clone because
			// the list is reused, and a listener must be set.
			if(tempValsList.size()>=readValsListSize/2) {
				Log.i(TAG, "Read values = " + tempValsList.size());
				getDeviceToViewListener().onMessageRead(this, 0, (LinkedList<Integer>)tempValsList.clone());
				tempValsList.clear();
			}
    	}
	}
}
