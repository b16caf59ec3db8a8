/*
 * Stores the app's settings in the default SharedPreferences through static get/set pairs, each
 * bound to one key constant. No instance state is used: every call fetches the preferences from
 * the given Context, and setters commit at once. Numbers are kept as strings and parsed back on
 * read, and getters fall back to a default when the key is unset or unreadable. Alongside these
 * are pure string helpers. They split "name:port" service names, pull a quoted value that follows
 * a label, and map LAN device codes to names and back.
 */
package com.ralsarix.refactor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsManager extends PreferenceActivity  {
	/**
	 * Keys into the default SharedPreferences file; each get/set pair below reads and writes
	 * exactly one of them, and the public ones can be used directly by other classes.
	 */
	private static final String DEVICE_PREF = "device_select_spinner";
	private static final String COEFF_PREF = "coeff_edit";
	private static final String PASS_EDIT_KEY = "password_edit";
	public static final String COLOR_MODE = "color_mode";
	private static final String COEF_NUM_PREF = "coef_pref";
	private static final String SSID_EDIT_KEY = "ssid_edit";
	private static final String GATEWAY_EDIT_KEY = "gateway_edit";
	public static final String LAN_EDIT_KEY = "lan_edit";
	public static final String LANPORT_EDIT_KEY = "lanip_edit";
	public static final String LANUSING_EDIT_KEY = "lanusing_edit";
	private static final String BA_SMOOTH = "ba_smooth";
	private static final String WITH_DIGITS = "with_digits";
	
	private static final String BASE_VALUE_KEY="baseValue";
	private static final String TOP_LIMIT_VALUE_KEY="topLimitValue";

	
	/**
	 * Returned by getDevice only when the key was never written; clearDevice stores an empty
	 * string instead, so after it getDevice gives "" rather than this value.
	 */
	private static final String DEFAULT_DEVICE = "None";
	
	
	public static void setDevice(Context context, String device){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() blocks until the change is written to storage; its boolean result is ignored
		// here and in every setter below.
		prefs.edit().putString(DEVICE_PREF, device).commit();
	}
	
	public static String getDevice(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(DEVICE_PREF, DEFAULT_DEVICE);
	}
	
	public static void setCoeff(Context context, float coeff){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as text, so setCoeff(1.5f) writes "1.5", which getCoeff parses back.
		prefs.edit().putString(COEFF_PREF, Float.toString(coeff)).commit();
	}
	
	public static float getCoeff(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		float k = 0;
		try{
			// With the key unset the default "" makes parseFloat throw, as does any non-numeric
			// text, and the catch turns both into 0.
			k= Float.parseFloat(prefs.getString(COEFF_PREF, ""));
		}catch(Exception e){
			k = 0;
		}
		return k;
	}
	
	public static void setPass(Context context, String pass){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(PASS_EDIT_KEY, pass).commit();
	}
	
	public static String getPass(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pass = "";
		try{
			pass= prefs.getString(PASS_EDIT_KEY, "");
		}catch(Exception e){
			pass = "";
		}
		return pass;
	}
	
	public static void setSmoothCoef(Context context, String coef){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(BA_SMOOTH, coef).commit();
	}
	
	public static void setColorMode(Context context, String colorMode){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(COLOR_MODE, colorMode).commit();
	}
	
	public static String getColorMode(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String colorMode = "";
		try{
			colorMode= prefs.getString(COLOR_MODE, "");
		}catch(Exception e){
			colorMode = "";
		}
		return colorMode;
	}
	
	public static void setWithDigits(Context context, boolean withDigits){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(WITH_DIGITS, withDigits).commit();
	}
	
	public static boolean getWithDigits(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean withDigits;
		try{
			// Unset gives true; the catch fires only when the key holds a non-boolean value, which
			// getBoolean rejects with ClassCastException, and then the result is false.
			withDigits= prefs.getBoolean(WITH_DIGITS, true);
		}catch(Exception e){
			withDigits = false;
		}
		return withDigits;
	}
	
	public static String getSmoothCoef(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String k = "";
		try{
			k= prefs.getString(BA_SMOOTH, "");
		}catch(Exception e){
			k = "";
		}
		return k;
	}
	
	public static void setSSID(Context context, String ssid){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(SSID_EDIT_KEY, ssid).commit();
	}
	
	public static String getSSID(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ssid = "";
		try{
			ssid= prefs.getString(SSID_EDIT_KEY, "");
		}catch(Exception e){
			ssid = "";
		}
		return ssid;
	}
	
	public static void setGateway(Context context, String gateway){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(GATEWAY_EDIT_KEY, gateway).commit();
	}
	
	public static String getGateway(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String gateway = "";
		try{
			gateway= prefs.getString(GATEWAY_EDIT_KEY, "");
		}catch(Exception e){
			gateway = "";
		}
		return gateway;
	}
	
	public static void setLan(Context context, String lan){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(LAN_EDIT_KEY, lan).commit();
	}
	
	public static String getLan(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lan = "";
		try{
			// Unset gives a fixed default address; the catch yields "" only when the stored value
			// is not a string.
			lan= prefs.getString(LAN_EDIT_KEY, "192.168.1.1");
		}catch(Exception e){
			lan = "";
		}
		return lan;
	}
	
	public static void setLanPort(Context context, String port){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(LANPORT_EDIT_KEY, port).commit();
	}
	
	public static String getLanPort(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String port = "";
		try{
			// Unset gives a fixed default port string; as in getLan, a non-string stored value
			// gives "".
			port= prefs.getString(LANPORT_EDIT_KEY, "4112");
		}catch(Exception e){
			port = "";
		}
		return port;
	}
	
	public static void setLanUsing(Context context, Boolean using){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(LANUSING_EDIT_KEY, using).commit();
	}
	
	public static Boolean getLanUsing(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean using;
		try{
			using= prefs.getBoolean(LANUSING_EDIT_KEY, false);
		}catch(Exception e){
			using = false;
		}
		return using;
	}
	
	public static void clearDevice(Context context){
		setDevice(context, "");
	}
	
	/**
	 * The mode string itself is the key, so each mode name gets its own slot, and a name equal to
	 * one of the constants above would share that key's value.
	 */
	public static void setSettingsForMode(Context context, String mode, String modeSettings){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(mode, modeSettings).commit();
	}
	
	
	public static String getSettingsForMode(Context context, String mode){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Gives null, not "", when nothing was saved for this mode, so callers must check for
		// null.
		return prefs.getString(mode, null);
	}
	
	/**
	 * Case-sensitive substring test: "MY_NEXT_1" gives true, while "next" and null give false.
	 */
	public static boolean convinientDevice(String deviceId) {
		if (deviceId == null) return false;

		if((deviceId.contains("NEXT"))) {
			return true;
		}else{
			return false;
		}		
	}

	/**
	 * Returns the text before the first ':', or the whole string when there is none, so "AB:12"
	 * gives "AB". serviceName must not be null.
	 */
	public static String deviceName(String serviceName){
    	StringBuilder name=new StringBuilder();
    	
    	Character c;
    	for (int i=0;i<serviceName.length();i++){
    		c=serviceName.charAt(i);
			
				if (c!=':'){
					name.append(c);
				}else{
					if (c==':'){
						return name.toString();  //return first object
					}
				}
    	}
    	return name.toString();
    }

    /**
     * Strips the leading name found by deviceName, then every ':', so "AB:12" gives "12".
     */
    public static String devicePort(String serviceName){
    	serviceName=serviceName.substring(deviceName(serviceName).length());
    	return serviceName.replace(":","");
    }
    
    
	/**
	 * Finds the first occurrence of strId and returns the text between the next pair of single
	 * quotes. For example, fullStr "a coeff='1.5' b" with strId "coeff" walks past "coeff=", turns
	 * inQuotes on at the first quote, and copies 1, ., 5 and the closing quote. It then drops that
	 * quote and stops, giving "1.5". Quotes before strId are never seen.
	 */
	public static String paramByStringId(String fullStr, String strId){
		int i=fullStr.indexOf(strId);  // find coeff output
		boolean inQuotes=false;
		// Absent strId gives "". If an opening quote has no closing one, the loop runs to the end
		// and returns everything after the opening quote.
		if (i==-1) return "";
		StringBuilder value=new StringBuilder();
		Character c;
		while (i<fullStr.length()){
			c=fullStr.charAt(i);
			// The opening quote is not copied because inQuotes is still false at this point. The
			// closing quote is copied, hence the delete below.
			if (inQuotes) value.append(c); //write content of coeff
			if (c=='\''){
				if (!inQuotes){
					inQuotes=true;
				}else{						
					value.deleteCharAt(value.length()-1);  //delete last '
					break;
				}
			}
			i++;
		}

		return value.toString();
	}

	/**
	 * devId must be a decimal integer, or parseInt throws NumberFormatException; codes 1 to 3 map
	 * to names and any other number to "None".
	 */
	public static String nameLanDeviceByCode(String devId){
		int i=Integer.parseInt(devId);
		switch (i){
		case(1):
			return "SPL Sensor";
		case(2):
			return "RTA Microphone";
		case(3):
			return "Power Sensor";
		default:
			return "None";			
		}
	}
	
	/**
	 * Inverse of nameLanDeviceByCode, so "2" gives "RTA Microphone" and back gives "2". An unknown
	 * name gives "0" like "None", and a null devName throws NullPointerException.
	 */
	public static String codeLanDeviceByName(String devName){
		if (devName.equals("None")){
			return "0";
		}else if (devName.equals("SPL Sensor")){
			return "1";
		}else if (devName.equals("RTA Microphone")){
			return "2";
		}else if (devName.equals("Power Sensor")){
			return "3";
		}else{
			return "0";
		}
	}
	
	/**
	 * Stored as text like setCoeff; getNumCoeffString returns that text unchanged and getNumCoeff
	 * parses it.
	 */
	public static void setNumCoeff(Context context, int numCoeffForFFT){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(COEF_NUM_PREF, Integer.toString(numCoeffForFFT)).commit();
	}
	
	public static String getNumCoeffString(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(COEF_NUM_PREF, "1600");
	}
	
	public static int getNumCoeff(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int numCoeff = 0;
		try{
			// Unset gives 1600; stored text that is not an int makes parseInt throw, and the catch
			// turns it into 0.
			numCoeff= Integer.parseInt(prefs.getString(COEF_NUM_PREF, "1600"));
		}catch(Exception e){
			numCoeff = 0;
		}
		return numCoeff;
	}
	
	public static void setBaseValue(Context context, String baseValue){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(BASE_VALUE_KEY, baseValue).commit();
	}
	
	public static String getBaseValue(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String baseValue;
		try{
			// The same "1000" default is returned when the key is unset and when the read throws.
			baseValue= prefs.getString(BASE_VALUE_KEY,"1000");
		}catch(Exception e){
			baseValue = "1000";
		}
		return baseValue;
	}
	
	public static void setTopLimitValue(Context context, String topLimitValue){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(TOP_LIMIT_VALUE_KEY, topLimitValue).commit();
	}
	
	
	public static String getTopLimitValue(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String topLimitValue;
		try{
			// Like getBaseValue, "2000" covers both the unset and the failed-read case.
			topLimitValue= prefs.getString(TOP_LIMIT_VALUE_KEY, "2000");
		}catch(Exception e){
			topLimitValue = "2000";
		}
		return topLimitValue;
	}
	

}
