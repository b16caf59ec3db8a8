/*
 * Turns device measurements into a single level and shows it as a chart, a history line or a
 * colour matrix. startStop toggles playback: it lays out the views and locks orientation, then
 * start loads the smoothing and base settings, resets the history and starts the device in the
 * mode audioMode picks. dataReceive first averages ten RMS readings into a zero level or, in
 * ModePoverka, into a correction coefficient stored in preferences; after that it feeds corrected,
 * optionally smoothed values to the charts. messageRead averages matrix frames over several calls,
 * fills the matrix and appends its value to the history.
 */
package com.ralsarix.app.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarix.R;
import com.ralsarix.app.ActivitySaver;
import com.ralsarix.refactor.device.devices.RalsaRixLan88;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.devices.FakeDevice;
import com.ralsarix.refactor.device.devices.LanDevice;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSB33;
import com.ralsarix.refactor.device.devices.usb.RalsaRixUSB88;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.widget.CiberChartView;
import com.ralsarix.refactor.widget.ColorMode;
import com.ralsarix.refactor.widget.Matrix;
import com.ralsarix.refactor.widget.Tile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityMainImpl extends ActivityDeviceBase {

    /**
     * Decides how the ten-reading average at the start of dataReceive is used: ModeBase stores it
     * as zero_level, and ModePoverka passes it to savePoverka, which switches back to ModeBase.
     */
    public enum Mode {
        ModeBase, ModePoverka;
    }

    private static final String TAG = ActivityMainImpl.class.getSimpleName();



    protected Mode currentMode;
	
	protected TextView baLabel;

    /**
     * Target level for savePoverka, reloaded from SettingsManager in start and initSettings; it is
     * static, so every instance shares it.
     */
    private  static double  base_value = 1600; 
	
    protected static final int minimal_level = 0;
    
    /**
     * Divisor for the initial average; it must equal the ten readings counted while lastChannel
     * runs from -1 to -10.
     */
    protected static final int startMaximumCount = 10;
    
    protected double zero_level = 0;
    protected double corr_coef = 1;

    protected Button buttonMode;
    protected Button play;
    
    private Boolean isPlaying;
    private CiberChartView chartView;
    private CiberChartView xChart;
    
    
    /**
     * A negative value counts initial averaging readings, from -1 for the first down to -11 when
     * the average is applied; 0 means normal measurement. start and poverka reset it to -1.
     */
    private int lastChannel = -1;
    
    private double  average_ba = 0;
    
    private int[] firstChannelArr = null;

    private Matrix matrix;
    
    /**
     * Selects the processing path in dataReceive, messageRead, audioMode and startStop.
     */
    private CiberChartView.Type chartMode = CiberChartView.Type.MATRIX;
	/**
	 * History values; only every baStep-th value is kept (1 keeps all), and baCurrentIndex counts
	 * the values seen.
	 */
	private ArrayList<Double> baPoints;
	private int baCurrentIndex = 0;
	private int baStep = 1;
	/**
	 * Number of values to average, where 0 turns smoothing off. smoothItems holds a moving window
	 * in dataReceive and per-cell sums in messageRead, and avgCounter counts the frames left
	 * before the next matrix average.
	 */
	private int smoothItemsCount = 0;
	private ArrayList<Double> smoothItems;
	private int avgCounter = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		isPlaying = false;
	}

    @Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

        // Views are looked up right after inflation, so the layout must contain every id used
        // here; a missing textBa makes the next call fail.
        baLabel = (TextView)findViewById(R.id.textBa);
        baLabel.setText("0");

        chartView = (CiberChartView)findViewById(R.id.chartView);
        xChart = (CiberChartView)findViewById(R.id.xChart);
        buttonMode = (Button)findViewById(R.id.buttonMode);
        matrix = (Matrix)findViewById(R.id.matrixView);
        
        chartView.type = chartMode;
        xChart.type = chartMode;
	}
	
	protected void dataReceive(Device device, int[] res, int[] rephz, int[] reclog)
	{
        if (lastChannel < 0) {
        	switch (currentMode) {
			case ModeBase:
				showOnTop(R.string.setup_zero);
				break;
			case ModePoverka:
				showOnTop(R.string.poverka);
			default:
				break;
			}

            // Calls with lastChannel from -1 to -10 add bA2 of ten frames. The call at -11 only
            // divides and applies the result, so readings of 100 in every frame give an average of
            // 100.
            if (lastChannel >= -10) {
                if (lastChannel == -1) {
                    average_ba = bA2(res);
                }
                else {
                    average_ba += bA2(res);
                }

                lastChannel--;
            }
            else {
                if (lastChannel == -11) {
                    average_ba = average_ba / ((double)(startMaximumCount));
                    // Cleared before the result, so an error prompt from savePoverka stays shown.
                    showOnTop("");

                    switch (currentMode) {
                        case ModeBase:
                            zero_level = average_ba;
                            break;
                        case ModePoverka:
                            savePoverka(average_ba);
                            break;
                        default:
                            break;
                    }

                    lastChannel = 0;
                }
            }
        }
        else {
            // After the initial phase, each frame's RMS has zero_level subtracted and is then
            // scaled by corr_coef.
            double  finalRes = finalBa2(res);

            // moving average over the last smoothItemsCount values
            if (smoothItemsCount != 0) {
                if (smoothItems.size() < smoothItemsCount) {
                	for (int i = 0; i < smoothItemsCount; i++) {
                		smoothItems.add(finalRes);
                	}
                } else {
                	smoothItems.remove(0);
                	smoothItems.add(finalRes);
                }

                finalRes = 0;
                double result = 0.0;
                int cnt = 0;
                for (Double val : smoothItems) {
                	result += val;
                	cnt++;
                }
                
                if (result != 0)
                    finalRes = result / (double)cnt;
            }

            switch (chartMode) {
				case LOG:
					chartView.makePoints2(res, reclog);
					break;
				case ROUND:
					chartView.makePoints2(res, rephz);
					break;
                case MATRIX:
				case HISTORY:
                {
                    // The base-value setting is parsed on every frame; values below it stay out of
                    // the history, and a non-numeric setting throws here.
                    int minLevel = Integer.parseInt(SettingsManager.getBaseValue(this));
                    if (baCurrentIndex % baStep == 0 && finalRes >= minLevel) {
                        baPoints.add(finalRes);
                    }
                    baCurrentIndex++;
                    
                    final int maxHistoryPoints = xChart.getHistoryPointCount();
                    // Once the size reaches the chart's point count, the oldest value is dropped,
                    // so the history never grows past that count.
                    if (baPoints.size() == maxHistoryPoints) {   
                    	baPoints.remove(0);
                    }
                	
                    Log.d(TAG,"Calculate AUDIO Res: " + finalRes);
                    
                    if (chartMode == CiberChartView.Type.HISTORY) 
                    	chartView.makeHistoryPoints(baPoints);
                    else {
						xChart.makeHistoryPoints(baPoints);
						matrix.setOneValue((int)finalRes);
					}
                    break;
                }
				default:
                    break;
			}
        }
	}

	protected void messageRead(Device device, int lineIndex, int[] data) {
		
		if (chartMode == CiberChartView.Type.MATRIX) {
			
			// Bit 15 of the first element requests a screenshot; it is then cleared so that only
			// the low 15 bits are averaged, for example 0x8005 becomes 5.
			if (data.length > 0 && (data[0] & (1<<15)) != 0) {
				takeScreenshot();
				data[0] &= (1<<15) - 1;
				Log.d(TAG,"Make screenShot...  Value: " + data[0]);						
			}
			
			
			// The first frame is copied in, and later frames are added element by element, so each
			// frame must be at least as long as smoothItems.
			if (smoothItems.size() == 0) {
				for (int val : data) 
					smoothItems.add((double) val);
				
			} else {
				for (int i = 0; i < smoothItems.size(); i++) {
					smoothItems.set(i, (smoothItems.get(i)) + data[i]);
				}
			}

			// Example with a count of 4: the sums build over four calls, the fourth divides by 4
			// and zeroes them. With a count of 0 or 1, every frame is shown as is.
			if (avgCounter > 0)
				avgCounter--;
			if (avgCounter == 0) {
				avgCounter = smoothItemsCount;
				//average 
				for (int i = 0; i < smoothItems.size(); i++) { 
					int size = smoothItemsCount != 0 ? smoothItemsCount: 1;
					data[i] = (int) (smoothItems.get(i) / size);
					smoothItems.set(i, 0.0);
				}
				
				// A FakeDevice is reported to FillMatrix as LAN mode.
				boolean isLANMode = (device instanceof FakeDevice);
				
				matrix.FillMatrix(data, isLANMode);
				
				//calc midle value
				int num = data[0];
				
				// Frames of 8 to 63 elements use index 4, the middle of a 3x3 grid in row-major
				// order; 64 or more average cells 27, 28, 35 and 36, the middle four of 8x8;
				// shorter frames use the first element.
				if (data.length < 64 && data.length > 7)
					num = data[4];
				else if (data.length >= 64)
					num = (data[27] + data[28] + data[35] + data[36]) / 4;
				
				int finalRes = matrix.CalcMatrixValue(num);

	            final int maxHistoryPoints = xChart.getHistoryPointCount();
				int minLevel = Integer.parseInt(SettingsManager.getBaseValue(this));
                if (baCurrentIndex % baStep == 0 && finalRes >= minLevel) {
                    baPoints.add((double) finalRes);
                }
                baCurrentIndex++;

                if (baPoints.size() == maxHistoryPoints) {   
                	baPoints.remove(0);
                }

                xChart.makeHistoryPoints(baPoints);
			}			
		} 

		// Set on every call, in every chart mode.
		ActivitySaver.getInstance().setMeasKey(true);
		
	}

	@Override
	public void onStart() {
		super.onStart();		
	}
	
    protected void showOnTop(final String text) {
    	runOnUiThread(new Runnable() {
			public void run() {
				TextView tvSaveScreenshot = (TextView)findViewById(R.id.tvSaveScreenshot);
				
				// The empty string hides the label; any other text is shown.
				if (text == "") 
					tvSaveScreenshot.setVisibility(View.INVISIBLE);
				else {
					tvSaveScreenshot.setText(text);
					tvSaveScreenshot.setVisibility(View.VISIBLE);	
				}
			}
		});
    }
    
    protected void showOnTop(final int idsText) {
    	
    	runOnUiThread(new Runnable() {
			public void run() {
				TextView tvSaveScreenshot = (TextView)findViewById(R.id.tvSaveScreenshot);
				
				tvSaveScreenshot.setText(getResources().getString(idsText));
				tvSaveScreenshot.setVisibility(View.VISIBLE);	
			}
		});
    }
	
    /**
     * Example: RMS 250, zero_level 50 and corr_coef 1.5 give 300; results below minimal_level
     * become 0.
     */
    protected double finalBa(List<Integer> currentData) {
    	
        double  res = bA(currentData) - zero_level;
        res = res * corr_coef;

        if (res < minimal_level)
            res = 0;

        return res;
    }
    
    /**
     * Root mean square, for example [3,4] gives sqrt(12.5), about 3.54; an empty list gives NaN.
     */
    protected double bA(List<Integer> currentData) {
    	double  res = 0;

        for (int data : currentData) {
            res = res + data * data;
        }

        res = res / ((double)currentData.size());
        res = Math.sqrt(res);

        return res;
    }
    protected double finalBa2(int[] currentData) {
    	
        double  res = bA2(currentData) - zero_level;
        res = res * corr_coef;

        if (res < minimal_level)
            res = 0;

        return res;
    }
    
    /**
     * Array form of bA, which finalBa2 and the initial averaging use.
     */
    protected double bA2(int[] currentData) {
    	double  res = 0;

        for (int data : currentData) {
            res = res + data * data;
        }

        res = res / ((double)currentData.length);
        res = Math.sqrt(res);

        return res;
    }

	/**
	 * Example: base 1600, average 450 and zero 50 give 4.0, which is stored. A coefficient of 0 or
	 * less or above 10, including an average at or below zero_level, shows the error and keeps the
	 * old corr_coef. Either way the mode returns to ModeBase.
	 */
	private void savePoverka(double average_ba) {
    	double ba = average_ba - zero_level;
        double coef = base_value / ba;

        if (coef <= 0 || coef > 10) { 			
        	//отобразить на экране фразу ошибки
        	showOnTop(R.string.error);
        	
        }
        else
        {
            corr_coef = coef;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(COEF_PREF, (float) corr_coef);
            editor.commit();
        }

        currentMode = Mode.ModeBase;
    }
	
    /**
     * Code passed to the device's start: 2 for LOG, 3 for HISTORY and MATRIX, 1 for the rest.
     */
    protected int audioMode() {
    	
    	switch (chartMode) {
		case LOG:
			return 2;
		case HISTORY:
		case MATRIX:
			return 3;
		default:
			return 1;
		}
	}

    // store screenshot
	protected void changeChartMode() {

		takeScreenshot();
	}

	
	private boolean CheckForMatrix(Device device) {
		return (device instanceof LanDevice)||(device instanceof RalsaRixLan88)||(device instanceof RalsaRixUSB33)||(device instanceof RalsaRixUSB88)||(device instanceof FakeDevice);
	}

	/**
	 * Creates smoothItems and baPoints, so it must run before any frame arrives. A non-numeric
	 * smoothing setting turns smoothing off.
	 */
	protected void start() {

        base_value	=  SettingsManager.getNumCoeff(this);	
        String coeffGraphSmooth		=  SettingsManager.getSmoothCoef(this);
        smoothItems = new ArrayList<Double>();
        try {
        	avgCounter = smoothItemsCount = Integer.parseInt(coeffGraphSmooth);
        } catch (Exception e) {
        	smoothItemsCount = 0;
        }
        
		baPoints = new ArrayList<Double>();
		baStep = 1;
		baCurrentIndex = 0;
		
    	runOnUiThread(new Runnable() {
			public void run() {
				// lastChannel is reset on the UI thread just before the device starts, so each run
				// begins with a new averaging phase.
				lastChannel = -1;
		        
				// mCurrentDevice must not be null; startStop checks this before calling start.
				mCurrentDevice.start(audioMode());
				
		    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	private void stop() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				mCurrentDevice.stop();

		    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/**
	 * corr_coef comes from this activity's own preferences file, with 1 when none is stored.
	 */
	protected void initSettings() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        corr_coef = settings.getFloat(COEF_PREF, 1);

        base_value	=  SettingsManager.getNumCoeff(this);	
	}
	
	
	/**
	 * Restarts the averaging phase so that the next ten frames set corr_coef instead of
	 * zero_level.
	 */
	protected void poverka() {
    	currentMode = Mode.ModePoverka;
        lastChannel = -1;
        
	}
	
	protected void stopIfRun() {
		if (isPlaying) {
			stop();
		}
		isPlaying = false;
		// play is dereferenced unconditionally, so it must be set before this runs.
		play.setText(R.string.play_title);
		
	}
	
	protected void startStop() {
		
		if (mCurrentDevice == null) {
			Toast.makeText(this, R.string.toast_device_no_connect, Toast.LENGTH_SHORT).show();
			return;
			
		}
		isPlaying = !isPlaying;
		if (!isPlaying) {
			play.setText(R.string.play_title);
			stop();
			
			// allow rotating screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			
			if (chartMode == CiberChartView.Type.MATRIX) {
				findViewById(R.id.llMatrix).setVisibility(View.VISIBLE);
				matrix.setVisibility(View.VISIBLE);
				chartView.setVisibility(View.GONE);
				findViewById(R.id.labels).setVisibility(View.GONE);
				
                // The matrix side is the truncated square root of half the block size, for example
                // 128 gives 64 points and an 8x8 matrix, and 18 gives 3x3.
                int blocks = mCurrentDevice.getBlockSize();
                int dots = blocks / 2;
				int matrixDim = (int) Math.sqrt(dots);
				Log.d(TAG, "Init matrix with: " + matrixDim);
				
				boolean isNumOut = SettingsManager.getWithDigits(this);
				int colorMode = getColorModeIndex(this);

				matrix.ReCreateMatrix(matrixDim, matrixDim);
				Tile.isNumOut = isNumOut;
				// Index 0 of the colour-mode list means colour, and any other index means black
				// and white.
				matrix.setColorMode(colorMode == 0 ? ColorMode.Color : ColorMode.BlackWhite);
			} else {
				findViewById(R.id.llMatrix).setVisibility(View.GONE);
				matrix.setVisibility(View.GONE);
				chartView.setVisibility(View.VISIBLE);
				findViewById(R.id.labels).setVisibility(View.VISIBLE);
			}
			
			// disallow rotating screen

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			
			play.setText(R.string.stop_title);
			start();
		}
	}
	
    /**
     * Returns the position of the saved value in R.array.color_mode, ignoring case; a missing or
     * unmatched value gives 0.
     */
    public int getColorModeIndex(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			String value = settings.getString(SettingsManager.COLOR_MODE, "");
			String defines[] = getResources().getStringArray(R.array.color_mode);
			for (int i = 0; i < defines.length; i++)
				if (value.equalsIgnoreCase(defines[i])) return i;
		} catch (Exception e) {
		}
		return 0;
    }

	private void takeScreenshot() {
		Date d=new Date();
		// The name holds day, month, two-digit year, hour, minute and second, each as two digits.
		String fileName = String.format("Cd_%02d_%02d_%02d_%02d_%02d_%02d", d.getDate(), d.getMonth() + 1, d.getYear()%100, d.getHours(), d.getMinutes(), d.getSeconds());

		try {		        

			// Saved under DCIM/Camera in public external storage; only that last folder is created
			// if it is missing.
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
			
			File folder = new File(path);
			if (!folder.exists())
				folder.mkdir();
			
			path += ("/" +fileName+".jpg");
			
			// Captures the whole window through the drawing cache, copying it into a new bitmap
			// before the cache is turned off.
			View v = matrix.getRootView();
			v.setDrawingCacheEnabled(true);
			            
			//Creating Bitmap object out of the view    
			Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);
			           
			File imagePath = new File(path);
			FileOutputStream fout;
			
			fout = new FileOutputStream(imagePath);
			
			//Writing the bitmap to the file      
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			            
			//Flushing and closing the FileOutputStream       
			fout.flush();            
			fout.close();
            
			//showing the saved file path to the user        
			final String fileStr = imagePath.toString();		            
								
			final TextView tvSaveScreenshot = (TextView)findViewById(R.id.tvSaveScreenshot);							
			tvSaveScreenshot.setText(String.format(getResources().getString(R.string.screen_saved), fileStr));
			tvSaveScreenshot.setVisibility(View.VISIBLE);		

			// The saved-path label is hidden again after three seconds.
			final int delay = 3000;
			new Handler().postDelayed(new Runnable() {							
				@Override
				public void run() {
					tvSaveScreenshot.setVisibility(View.GONE);						
				}
			},delay);

		} catch (Throwable e) {
			// Any failure, including a write error, is only logged.
			Log.e(TAG,e.getMessage());
		} 
	}
}
