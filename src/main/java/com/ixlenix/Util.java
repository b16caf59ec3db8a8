/*
 * Shows short and long toasts and an error screen through the activity that init records, and
 * reports whether the API level is old. init must run before showError or any toast method,
 * because it sets the activity, the error activity class and both handlers. The toast methods only
 * wrap their argument in a Message. The handler is bound to the looper of the thread that called
 * init, and it builds the Toast there, so the toast methods can also be called from other threads.
 */
package com.ixlenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util
{

	private static Class errorActivity;
	private static Activity currentActivity;

	private static Handler toastHandler;
	private static Handler longToastHandler;

	public static boolean isOldAPI()
	{
		// Build.VERSION.SDK is a string; if it does not parse, the result stays false.
		int intAndroidVersion = 0;
		boolean res = false;

		try
		{
			intAndroidVersion = Integer.parseInt(Build.VERSION.SDK);
			if (intAndroidVersion < 5)
				res = true;
		}
		catch (NumberFormatException e)
		{
		}

		return res;
	}

	public static void init(Activity activity, Class errorActivity)
	{
		Util.errorActivity = errorActivity;
		Util.currentActivity = activity;

		toastHandler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				super.handleMessage(msg);
				// A String is shown as text; anything else is cast to Integer and used as a string
				// resource id, which is what the int overloads send.
				if (msg.obj instanceof String)
					Toast.makeText(Util.currentActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(Util.currentActivity, (Integer) msg.obj, Toast.LENGTH_SHORT).show();
			}
		};


		longToastHandler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				super.handleMessage(msg);
				if (msg.obj instanceof String)
					Toast.makeText(Util.currentActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(Util.currentActivity, (Integer) msg.obj, Toast.LENGTH_LONG).show();
			}
		};
	}

	public static void showError(String err)
	{
		Intent i = new Intent(Util.currentActivity, Util.errorActivity);
		// The message travels to the error activity under the extra key "showError".
		i.putExtra("showError", err);
		Util.currentActivity.startActivity(i);
	}

	public static String getStackTrace(Throwable e)
	{
		StringWriter buf = new StringWriter();
		PrintWriter pw = new PrintWriter(buf);
		e.printStackTrace(pw);
		return buf.getBuffer().toString();
	}

	public static void showToast(String s)
	{
		Message m = new Message();
		m.obj = s;
		toastHandler.sendMessage(m);
	}
	public static void showToast(int s)
	{
		Message m = new Message();
		m.obj = s;
		toastHandler.sendMessage(m);
	}
	public static void showToastLong(String s)
	{
		Message m = new Message();
		m.obj = s;
		longToastHandler.sendMessage(m);
	}
	public static void showToastLong(int s)
	{
		Message m = new Message();
		m.obj = s;
		longToastHandler.sendMessage(m);
	}
}
