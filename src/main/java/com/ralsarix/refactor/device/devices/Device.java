/*
 * Base for measuring devices: keeps the measurement mode and hardware type, derives buffer,
 * timing, block and frequency-step figures from them, and loads an amplitude correction table in
 * the constructor via getCorrectionsStream, which subclasses override. Connection and measurement
 * control are left to subclasses, which report to the DeviceToView listener. Static helpers
 * convert command codes and integer lists.
 */
package com.ralsarix.refactor.device.devices;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.ralsarix.refactor.device.listener.DeviceToView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Device {
    
	public static enum DeviceState { UNKNOWN, FAILED, CONNECTING,CONNECTED };
	public static enum ProtocolType { USB, DEMO, BT, BUILTIN,LAN };
	public static enum ModeType { SPL, BASSRIDE, RTA };
	public static enum DeviceType { CD_MULTI_33, CD_MULTI_88, CD_AUDIO};
	public static enum Command { NONE,START,STOP };
	
	private ModeType mode = ModeType.SPL;
	private DeviceType dType = DeviceType.CD_AUDIO;
	/**
	 * Holds a single zero until initCorrections replaces it.
	 */
	private float[] ampCorrectionsByFreq = {0.f};
	protected Context context;
	
	/**
	 * Bound to the looper of the thread that constructs the Device; an arg1 of 1 means ready, and
	 * any other value means not ready.
	 */
	public Handler mReadyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean state = msg.arg1==1;
			setReady(state);
		}
	};
	
	
	public Device(Context context) {
		this.context = context;
		// This runs before subclass fields are set, so an overriding getCorrectionsStream may only
		// use the passed context.
		initCorrections(context);
	}
	
	/**
	 * Takes the first space-separated token of each line as a float, so "1.5 20" gives 1.5. The
	 * array is swapped in only after the full read. Only IOException is caught, so a non-numeric
	 * line makes the constructor throw.
	 */
	private void initCorrections(Context context) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(getCorrectionsStream(context)));
			String line;
			LinkedList<Float> vals = new LinkedList<Float>();
			while ((line = reader.readLine()) != null) { 
				vals.add(Float.valueOf(line.split(" ")[0]));
			}
			ampCorrectionsByFreq = new float[vals.size()];
			int i=-1;
			for(float val:vals) {
				ampCorrectionsByFreq[++i] = val;
			}
			reader.close();
		} catch (IOException e) {e.printStackTrace();}	
	}

	public abstract boolean isEqual(Object otherDevice);
	
	//Life cycle-----------------------------------------
	public abstract void setReady(boolean statusReady);

	public abstract void connect();
	public abstract void disconnect();
	public abstract void start(int programState);
	public abstract void stop();
	public abstract void hold();
	//---------------------------------------------------
	
	//info-----------------------------------------------
	public int getBufferLength() {
		switch (getMode()) {
			case RTA: return 8192;
			case SPL: return 256;
			case BASSRIDE: return 128;
		}
		return 0;
	}
	
	public int getSampleSize() {
		if(getMode()==ModeType.SPL||getMode()==ModeType.BASSRIDE) {
			return 44100;
		} else {
			return 16384;
		}
	}
	
	public int getSleepTime() {
		if(getMode()==ModeType.SPL||getMode()==ModeType.BASSRIDE) {
			return 0;
		} else {
			return 333;
		}
	}
	
	public abstract float getCoeff();
	public abstract String getDeviceName();
	public abstract boolean isDeviceConnected();
	public abstract ProtocolType getProtocolType();
	/**
	 * Returns null if the asset cannot be opened.
	 */
	public InputStream getCorrectionsStream(Context context) {
		InputStream stream=null;
		try {
	        AssetManager assetManager = context.getAssets();
	        stream = assetManager.open("default.txt");
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return stream;
	}
	public float[] getCorrections() {
		return ampCorrectionsByFreq;
	}
	//by default
	public int getBlockSize() {
		// Subclasses batch getBlockSize()/2 values, which is 9 for CD_MULTI_33 and 64 for
		// CD_MULTI_88.
		if(getDeviceType().equals(DeviceType.CD_MULTI_33)) {
			return 18;
		} else if(getDeviceType().equals(DeviceType.CD_MULTI_88)) {
			return 128;
		} else if(getDeviceType().equals(DeviceType.CD_AUDIO)) {
			return 2;
		}
		return -1;
	}
	public int getWorkRate() {
		if(getMode().equals(ModeType.SPL)||getMode().equals(ModeType.BASSRIDE)) {
			return 512;
		} else {
			if(getMode().equals(ModeType.RTA)) {
				return 44100;
			}
			return -1;
		}
	}
	
	/**
	 * For example, SPL on CD_MULTI_88 gives 512/128 = 4.0, and RTA on CD_MULTI_33 gives 44100/18 =
	 * 2450.0.
	 */
	public float getFreqStep() {
		return getWorkRate()/(float)getBlockSize();
	}
	//----------------------------------------------------
	
	//setters and getters-------------------------------------
	public ModeType getMode() {
		return mode;
	}
	public DeviceType getDeviceType() {
		return dType;
	}
	public void setDeviceType(DeviceType deviceType) {
		this.dType = deviceType;
	}

	public void setMode(ModeType mode) {
		this.mode = mode;
	}
	
	//deviceToView-listener
	public DeviceToView getDeviceToViewListener() {
		return deviceToViewListener;
	}
	public void setDeviceToViewListener(DeviceToView deviceToViewListener) {
		this.deviceToViewListener = deviceToViewListener;
	}
	private DeviceToView deviceToViewListener;
	//-------------------------------------------------------
	
	
	
	//converters
	public static byte[] getCommandByCode(int commandCode) {
		// Codes 1 and 2 match the ordinals of Command.START and Command.STOP; any other code gives
		// an empty array.
		byte[] buffer = new byte[]{};
		switch (commandCode) {
			case 1: buffer = "start".getBytes(); break;
			case 2: buffer = "stop".getBytes(); break;
		}
		return buffer;
	}
	public static int[] convertIntegers(List<Integer> integers) {
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++){ ret[i] = iterator.next().intValue();}
	    return ret;
	}
	/**
	 * Fills only the first range slots and leaves the rest at 0; range must not exceed the list
	 * size.
	 */
	public static int[] convertIntegersInRange(List<Integer> integers, int range) {
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < range; i++){ ret[i] = iterator.next().intValue();}
	    return ret;
	}
	/**
	 * par 0 keeps even positions and par 1 keeps odd ones, so [10,20,30,40] with par 1 gives
	 * [20,40]. With par 0 the list length must be even for the values to fit the size/2 slots.
	 */
	public static int[] convertIntegers(List<Integer> integers,int par) {
	    int[] ret = new int[integers.size()/2];
	    Iterator<Integer> iterator = integers.iterator();
	    int j=0;
	    for (int i = 0; i < integers.size(); i++){ 
	    	int val = iterator.next().intValue();
    		if((par==0&&i%2==0)||(par==1&&i%2==1)) {
    			ret[j++] = val;
    		} 
	    }
	    return ret;
	}
	/**
	 * Breaks once more than range values are stored, so [1,2,3,4,5,6,7,8] with par 0 and range 1
	 * gives [1,3,0,0].
	 */
	public static int[] convertIntegersInRange(List<Integer> integers,int par, int range) {
	    int[] ret = new int[integers.size()/2];
	    Iterator<Integer> iterator = integers.iterator();
	    int j=0;
	    for (int i = 0; i < integers.size(); i++){ 
	    	int val = iterator.next().intValue();
    		if((par==0&&i%2==0)||(par==1&&i%2==1)) {
    			ret[j++] = val;
    		} 
    		if(j>range) break;
	    }
	    return ret;
	}
	//----------------------------------------------------------
}
