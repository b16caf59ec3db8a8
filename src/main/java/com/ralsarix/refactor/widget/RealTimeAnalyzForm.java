/*
 * A full-screen analyser panel that inflates its own layout and turns device sample streams into
 * an oscilloscope trace, an FFT spectrum and numeric readouts. incomeDataFFTView does the main
 * work: it windows each chunk, collects samples until one FFT block is full, transforms it,
 * converts the magnitudes to dB, updates hold, peak and limit state, and posts the texts and
 * background colours. Off-thread code never touches views directly: it sends Bundles to Handlers,
 * which apply them on the thread that built the form. startPlay (with an optional countdown)
 * starts a 95 ms Timer for the clock, and stopPlay cancels it. The static block-size and rate
 * fields are written by every constructor, so the window and the bin-to-Hz mapping use the values
 * from the most recently built form.
 */
package com.ralsarix.refactor.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarix.R;
import com.ralsarix.processing.FFTUtil;
import com.ralsarix.processing.Octave;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.listener.DeviceToForm;
import com.ralsarix.refactor.model.Options;
import com.ralsarix.refactor.model.OptionsContainer;
import com.ralsarix.refactor.model.OptionsFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lives inside an Activity and keeps both a portrait and a landscape copy of every readout, so
 * each text or colour update writes to the two view ids together.
 */
@SuppressLint("HandlerLeak")
public class RealTimeAnalyzForm extends LinearLayout {

    /**
     * Set from the device in the constructor: the FFT block length, the sample rate, and Hz per
     * FFT bin.
     */
    public static int FOURIE_CHUNK;
    public static int WORK_RATE;
    public static float WORK_RATE_DIV_CHUNK;
    private static final String TAG = "RTAForm";
    private Activity baseActivity;
    private DeviceToForm deviceToForm;
    private Device device;
    private int channelNumber;
    private Options options;
    private Timer timer;

    private GraphView graphView;
    private FFTView fftView;
    private CountDownTimer countDownTimer;

    /**
     * A value of 1 switches the readouts from two decimal places to one.
     */
    public int currency;
    /**
     * When true, startPlay shows a 6 second countdown in the main readout before playing starts.
     */
    public boolean isCountdown;
    /**
     * AUTO_AMPL is the sentinel that turns each limit off; timeMeasuring is in seconds and, when
     * set, makes the clock count down.
     */
    public int amplLimitFrom = OptionsContainer.AUTO_AMPL;
    public int amplLimitTo = OptionsContainer.AUTO_AMPL;
    public int timeMeasuring = OptionsContainer.AUTO_AMPL;
    public int freqLimit = OptionsContainer.AUTO_AMPL;
    /**
     * Number of consecutive SPL readings grouped in BASSRIDE mode. The loudest reading of each
     * full group feeds the running average.
     */
    public int period = 1;
    /**
     * Only when this is true does a peak found at or above freqLimit get latched into peakInd.
     */
    public boolean checkFreqLimit = false;
    public OptionsContainer.MeasureValue valueType = OptionsContainer.MeasureValue.MAX;
    public OptionsContainer.ScaleType scaleType;
    /**
     * When non-null, the readouts show per-band levels instead of single-bin values.
     */
    public ArrayList<Octave> octaves;

    /**
     * isLimit stays true once an amplitude limit is crossed. amplLimit keeps the first main value
     * seen while a limit is set, and 0 means nothing has been captured yet.
     */
    private boolean isLimit = false;
    private double amplLimit = 0;

    private String deviceName;
    private int randVal;

    /**
     * Held only in setHold, around the clearing of the hold array.
     */
    private final Object mainLock = new Object();
    /**
     * Windowed samples from successive calls, kept until they fill one FFT block.
     */
    private LinkedList<Integer> accumulator = new LinkedList<>();
    private long playStartTime;
    private ArrayList<Double> periodArray = new ArrayList<>();
    /**
     * Loudest bin since start or reset. It is compared on linear magnitudes, because it is updated
     * before the dB conversion.
     */
    private MaxDbFrequency maxCurFreq = new MaxDbFrequency();
    private int maxOctave = 0;
    /**
     * Level at the latched peak bin, computed once per latch. A value of 0 means it has not been
     * computed yet.
     */
    private double peakMainValue;
    private double maxSPL = 0;
    private double accumedSPL = 0;
    private int accumedSPLcount = 0;
    private double accumedSQL = 0;
    private int accumedSQLcount = 0;
    /**
     * Linear FFT magnitudes at first, overwritten in place with dB values later in the same block.
     * The hold array stays in dB.
     */
    private double[] currentUnphaseAmps = null;
    private double[] currentUnphaseHoldAmps = null;


    private Device.ModeType curModeType = Device.ModeType.SPL;
    /**
     * Bin index of the latched frequency-limit peak, or -1 when none is latched.
     */
    private int peakInd = -1;

    /**
     * Sets the text of view "id" and, when "id2" is present, puts the same text into that second
     * view. The no-argument Handler binds to the constructing thread's Looper, so Timer-thread
     * messages are applied there.
     */
    private Handler setTextViewVal = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TextView tv = (TextView) findViewById(msg.getData().getInt("id"));
			if (tv != null)
				tv.setText(msg.getData().getString("txt"));
			if (msg.getData().containsKey("id2")) {
				tv = (TextView) findViewById(msg.getData().getInt("id2"));
				tv.setText(msg.getData().getString("txt"));
			}
		}
	};

    @SuppressWarnings("deprecation")
    private Handler setColorToLimit = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TextView tvMain = (TextView) findViewById(R.id.textview_max_db);
            TextView tvMainLand = (TextView) findViewById(R.id.textview_max_db_land);

            TextView tvMaxFreq = (TextView) findViewById(R.id.textview_max_hz);
            TextView tvMaxFreqLand = (TextView) findViewById(R.id.textview_max_hz_land);

            TextView tvCurrentValue = (TextView) findViewById(R.id.textview_cur_db);
            TextView tvCurrentValueLand = (TextView) findViewById(R.id.textview_cur_db_land);
            boolean isAmplLimit = msg.getData().getBoolean("isAmplLimit");
            boolean isFreqLimit = msg.getData().getBoolean("isFreqLimit");

            if (isAmplLimit || isFreqLimit) {
                tvMain.setBackgroundColor(0xFFFF0000);
                tvMainLand.setBackgroundColor(0xFFFF0000);
            } else {
                tvMain.setBackgroundColor(Color.TRANSPARENT);
                tvMainLand.setBackgroundColor(Color.TRANSPARENT);
            }
            if (isFreqLimit) {
                tvMaxFreq.setBackgroundColor(0xFFFF0000);
                tvMaxFreqLand.setBackgroundColor(0xFFFF0000);
            } else {
                tvMaxFreq.setBackgroundColor(Color.TRANSPARENT);
                tvMaxFreqLand.setBackgroundColor(Color.TRANSPARENT);
            }
            if (isAmplLimit) {
                tvCurrentValue.setBackgroundColor(0xFFFF0000);
                tvCurrentValueLand.setBackgroundColor(0xFFFF0000);
            } else {
                tvCurrentValue.setBackgroundColor(Color.TRANSPARENT);
                tvCurrentValueLand.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    };

    /**
     * Shows or hides view "id" according to the boolean "vis".
     */
    private Handler setTextViewVisible = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TextView tv = (TextView) findViewById(msg.getData().getInt("id"));
			if (msg.getData().getBoolean("vis"))
				tv.setVisibility(VISIBLE);
			else
				tv.setVisibility(GONE);
		}
	};

    /**
     * Chooses options by the device mode (stored in curModeType on the same line). It sizes both
     * spectrum arrays to the device block size, inflates the layout into this view, and fills the
     * hold array with -infinity before any block arrives.
     */
    public RealTimeAnalyzForm(String deviceName, Activity baseActivity, DeviceToForm deviceToForm, Device device, int channelNumber) {
        super(baseActivity);
        this.deviceToForm = deviceToForm;
        this.options = OptionsFactory.getOptions(curModeType = device.getMode());
        this.device = device;
        this.channelNumber = channelNumber;
        FOURIE_CHUNK = device.getBlockSize();
        WORK_RATE = device.getWorkRate();
        WORK_RATE_DIV_CHUNK = device.getFreqStep();
        currentUnphaseAmps = new double[FOURIE_CHUNK];
        currentUnphaseHoldAmps = new double[FOURIE_CHUNK];
        randVal = new Random().nextInt();
        this.baseActivity = baseActivity;
        this.deviceName = deviceName;
        LayoutInflater inflater = (LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_analyze_form, this);
        this.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT for width and height, with weight 1.
        this.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1));
        this.graphView = (GraphView) findViewById(R.id.graph_view);
        this.fftView = (FFTView) findViewById(R.id.numbers_view);
        this.fftView.setModeType(curModeType);
        final TextView deviceNameView = (TextView) findViewById(R.id.textview_analyz_device_name);
        deviceNameView.setText(deviceName);
        ClearHoldAmp();
        setViewOrientation(this.getResources().getConfiguration().orientation);
    }

    /**
     * Any orientation other than portrait, including undefined, shows the landscape panel.
     */
    public void setViewOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.analyz_values_com_layout_port).setVisibility(View.VISIBLE);
            findViewById(R.id.analyz_values_com_layout_land).setVisibility(View.GONE);
        } else {
            findViewById(R.id.analyz_values_com_layout_port).setVisibility(View.GONE);
            findViewById(R.id.analyz_values_com_layout_land).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the accumulated and displayed data, but peak and limit latches are cleared only by
     * stopPlay or reset. The listener is called only at the point where measuring actually starts.
     */
    public void startPlay(final FormToActivity listener) {
        accumulator.clear();
        graphView.clear();
        fftView.clear();
        periodArray.clear();
        fftView.octaveValues = null;
        maxSPL = 0;
        accumedSPL = 0;
        accumedSPLcount = 0;
        accumedSQL = 0;
        accumedSQLcount = 0;
        maxCurFreq = new MaxDbFrequency();
        ClearHoldAmp();
        if (!isCountdown) {
            listener.startPlay();
            startTimer();
        } else {
            if (isCountdown) {
                // Ticks show whole seconds truncated, for example 5990 ms left shows "5". onFinish
                // then starts the listener and the clock.
                this.countDownTimer = new CountDownTimer(6000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        long totalValue = millisUntilFinished;
                        int seconds = (int) (totalValue / 1000);
                        setMainText(Integer.toString(seconds));
                    }

                    @Override
                    public void onFinish() {
                        listener.startPlay();
                        startTimer();
                    }
                }.start();
            }
        }
    }

    /**
     * Reuses the Timer if it is not null, so a second call before stopPlay adds a further task to
     * the same Timer.
     */
    public void startTimer() {
        playStartTime = System.currentTimeMillis();
        if (timer == null)
            timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Elapsed time, or remaining time when timeMeasuring is set. Example:
                // timeMeasuring 30 and 12,340 ms elapsed gives 17,660, then 1766 centiseconds,
                // then 17 s, shown as "00:17". Past the limit it stops playing and shows "00:00"
                // until cancelled.
                long value = System.currentTimeMillis() - playStartTime;
                if (timeMeasuring != OptionsContainer.AUTO_AMPL) {
                    value = timeMeasuring * 1000 - value;
                    if (value < 0) {
                        deviceToForm.setPlaying(false);
                        value = 0;
                    }
                }
                long centiseconds = value / 10;
                long hundredths = centiseconds % 100;
                long totalSeconds = centiseconds / 100;
                int secondsInt = (int) (totalSeconds % 60);
                int minutesInt = (int) (totalSeconds / 60);
                String time = (minutesInt < 10 ? "0" : "") + minutesInt + ":"
                        + (secondsInt < 10 ? "0" : "") + secondsInt;
                Message textViewMessage = new Message();
                textViewMessage.obj = time;
                setTime(time);
            }
        }, 95, 95);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so startTimer creates a fresh one. A
     * countdown still running is cancelled as well.
     */
    public void stopPlay() {
        // Clears the peak latch and the limit latches so the next run can trip them again.
        peakInd = -1;
        peakMainValue = 0;
        isLimit = false;
        amplLimit = 0;
        if (curModeType == Device.ModeType.BASSRIDE)
            resetScore();
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    /**
     * Runs on the Timer thread, so the text goes through the Handler.
     */
    private void setTime(String time) {
        Message msg = setTextViewVal.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putInt("id", R.id.textview_work_time);
        bundle.putInt("id2", R.id.textview_work_time_land);
        bundle.putString("txt", time);
        msg.setData(bundle);
        setTextViewVal.sendMessage(msg);
    }

    /**
     * Entering hold resets every held bin to -infinity so accumulation starts fresh. Leaving hold
     * keeps the held values. Either way the spectrum view is switched to the matching accumulation
     * type.
     */
    public void setHold(boolean isHold) {
        synchronized (mainLock) {
            if (isHold) {
                Log.d(TAG, "Hold: FALSE -> TRUE");
                ClearHoldAmp();
            } else {
                Log.d(TAG, "Hold: TRUE -> FALSE");
            }
        }
        this.fftView.setAccumType(isHold ? FFTView.AccumType.ACCUM : FFTView.AccumType.RESET, currentUnphaseAmps, currentUnphaseHoldAmps);
    }

    /**
     * Does the same clearing as startPlay plus the peak and limit latches, removes the red
     * backgrounds, zeroes the hold array and puts zeros in the readouts.
     */
    public void reset() {
        accumulator.clear();
        graphView.clear();
        fftView.clear();
        periodArray.clear();
        maxSPL = 0;
        accumedSPL = 0;
        accumedSPLcount = 0;
        accumedSQL = 0;
        accumedSQLcount = 0;
        maxCurFreq = new MaxDbFrequency();
        peakInd = -1;
        peakMainValue = 0;
        isLimit = false;
        amplLimit = 0;
        Message message = new Message();
        message.getData().putBoolean("isAmplLimit", false);
        message.getData().putBoolean("isFreqLimit", false);
        setColorToLimit.sendMessage(message);
        ClearHoldAmp();
        resetScore();
    }

    /**
     * Writes zeros in the current format, for example "0.00 dB", or "0.0 dB" when currency is 1,
     * and sets the clock back to "00:00".
     */
    private void resetScore() {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (currency == 1) {
            df = new DecimalFormat("#0.0");
        }
        setMainText(df.format(0) + " dB");
        Message message = new Message();
        message.getData().putInt("id", R.id.textview_max_hz);
        message.getData().putInt("id2", R.id.textview_max_hz_land);
        message.getData().putString("txt", df.format(0) + " Hz");
        setTextViewVal.sendMessage(message);
        Message message2 = new Message();
        message2.getData().putInt("id", R.id.textview_cur_db);
        message2.getData().putInt("id2", R.id.textview_cur_db_land);
        message2.getData().putString("txt", df.format(0) + " dB");
        setTextViewVal.sendMessage(message2);
        Message message3 = new Message();
        message3.getData().putInt("id", R.id.textview_work_time);
        message3.getData().putInt("id2", R.id.textview_work_time_land);
        message3.getData().putString("txt", "00:00");
        setTextViewVal.sendMessage(message3);
    }

    public void setOscilloscope(boolean isOscilloscope) {
        graphView.setVisibility(isOscilloscope ? VISIBLE : GONE);
        analyzValuesDraw();
    }

    public void setSpectrograph(boolean isSpectrograph) {
        fftView.setVisibility(isSpectrograph ? VISIBLE : GONE);
        analyzValuesDraw();
    }

    public void setScore(boolean isScore) {
        findViewById(R.id.analyz_values_com_layout_panel).setVisibility(isScore ? View.VISIBLE : View.GONE);
    }


    private void analyzValuesDraw() {
    }

    /**
     * Applies a Hamming weight 0.54 - 0.46*cos(2πi/(WORK_RATE-1)) by position within this call and
     * keeps at most WORK_RATE samples. Example: i=0 has weight 0.08, so 1000 becomes 80. Results
     * are rounded to int.
     */
    public LinkedList<Integer> HammingWindow(List<Integer> s) {
        LinkedList<Integer> new_s = new LinkedList<>();

        int i = 0;

        final double alpha = 0.54;
        final double beta = 0.46;
        final double pi2 = Math.PI * 2.0;

        double coeff = pi2 / (WORK_RATE - 1);

        for (int sample : s) {
            double weight = (alpha - beta * Math.cos(i * coeff));
            new_s.add((int) Math.round(sample * 1000 * weight / 1000));

            if (++i >= WORK_RATE)
                break;
        }

        return new_s;
    }

    public void incomeDataGraphView(List<Integer> vals) {
        graphView.incomeVals(vals);
    }

    /**
     * Order matters: octave levels, THD and peakMainValue read currentUnphaseAmps while it still
     * holds linear magnitudes, before the loop that converts it to dB in place.
     */
    public void incomeDataFFTView(List<Integer> vals, Device device) {
        LinkedList<Integer> new_s = new  LinkedList<>();
        MaxDbFrequency curMaxDbFrequency = new MaxDbFrequency();
        MaxDbFrequency currentUnphaseHoldMax = new MaxDbFrequency();
        double[][] complex = new double[currentUnphaseAmps.length][2];

        Log.i(TAG, "1) incomeData = " + System.currentTimeMillis() + " values=" + vals.size());
        if (vals.size() > 0) {
            new_s = HammingWindow(vals);
            Log.i(TAG, "2) HammingWindow = " + System.currentTimeMillis());
            for (int i : new_s) {
                accumulator.add(i);
            }
            // The block length is the spectrum array length, which is FOURIE_CHUNK from
            // construction. The device's ready handler is told that a block has been taken.
            if (accumulator.size() >= complex.length) {
                Message msgReady = device.mReadyHandler.obtainMessage(0, 0, 0);
                device.mReadyHandler.sendMessage(msgReady);

                int i = -1;
                for (int a : accumulator) {
                    if (++i >= complex.length)
                        break;
                    complex[i][0] = a;
                    complex[i][1] = 0;
                }
                // Samples past the block are discarded with the rest of the accumulator rather
                // than carried into the next block.
                accumulator.clear();
                Log.i(TAG, "4) accumulator = " + System.currentTimeMillis());

                // The magnitudes are read back from the same array after the transform.
                FFTUtil.fft(complex);
                Log.i(TAG, "5) FFTUtil = " + System.currentTimeMillis());

                i = -1;
                for (double[] c : complex) {
                    i++;
                    double x = c[0];
                    double y = c[1];
                    this.currentUnphaseAmps[i] = Math.sqrt(x * x + y * y);
                }

                // This level offset comes from the DeviceManager's current device, while getSPL
                // uses the form's own device.
                double currentCoeff = DeviceManager.getInstance(getContext()).getCurrentDevice().getCoeff();
                curMaxDbFrequency = GetMaxFrequency(this.currentUnphaseAmps);
                if (curMaxDbFrequency.maxDb > maxCurFreq.maxDb) {
                    maxCurFreq.maxFrequency = curMaxDbFrequency.maxFrequency;
                    maxCurFreq.maxDb = curMaxDbFrequency.maxDb;
                }
                double SPL = getSPL(curMaxDbFrequency.maxFrequencyInd);

                // GetMaxFrequency above may have just latched peakInd. The peak level is then
                // computed once and kept.
                if (this.peakInd != -1 && peakMainValue == 0)
                    peakMainValue = getPeakMainValue();

                Log.i(TAG, "6) SPL = " + System.currentTimeMillis());
                Log.d(TAG, "SPL: SPL = " + SPL + " max db = " + curMaxDbFrequency.maxDb + " freq = " + curMaxDbFrequency.maxFrequency);
                if (octaves != null)
                    fftView.setOctaveValues(calculateOctave());

                graphView.setTHD(getTHD(curMaxDbFrequency));

                i = -1;
                for (double a : this.currentUnphaseAmps) {
                    i++;
                    // A bin with zero magnitude becomes -infinity. In RTA mode each bin's hold
                    // value tracks its own maximum in dB.
                    this.currentUnphaseAmps[i] = 20 * Math.log10(this.currentUnphaseAmps[i]) + currentCoeff;
                    if (this.curModeType == Device.ModeType.RTA)
                        if (this.currentUnphaseAmps[i] > this.currentUnphaseHoldAmps[i])
                            this.currentUnphaseHoldAmps[i] = this.currentUnphaseAmps[i];
                }
                MaxDbFrequency maxDbFrequency = GetMaxFrequency(this.currentUnphaseAmps);

                // In RESET the hold array becomes a copy of the current spectrum. In ACCUM,
                // non-RTA modes raise only the loudest bin's hold value to the five-bin SPL.
                if (fftView.curAccumType == FFTView.AccumType.RESET)
                    this.currentUnphaseHoldAmps = this.currentUnphaseAmps.clone();
                else if (fftView.curAccumType == FFTView.AccumType.ACCUM) {
                    // GetMaxFrequency returns index 0 when no bin lies in range, so that case is
                    // skipped.
                    if (maxDbFrequency.maxFrequencyInd > 0 && maxDbFrequency.maxFrequencyInd < this.currentUnphaseAmps.length) {
                        if (SPL > this.currentUnphaseHoldAmps[maxDbFrequency.maxFrequencyInd])
                            if (this.curModeType != Device.ModeType.RTA)
                                this.currentUnphaseHoldAmps[maxDbFrequency.maxFrequencyInd] = SPL;
                    }
                    currentUnphaseHoldMax = GetMaxFrequency(this.currentUnphaseHoldAmps);
                    Log.d(TAG, "Hold SPL: db = " + currentUnphaseHoldMax.maxDb + " freq = " + currentUnphaseHoldMax.maxFrequency);
                }

                Log.i(TAG, "7) Hold = " + System.currentTimeMillis());
                fftView.incomeVals(this.currentUnphaseAmps, this.currentUnphaseHoldAmps, device);

                Log.i(TAG, "8) fftView = " + System.currentTimeMillis());

                DecimalFormat df = new DecimalFormat("#0.00");
                if (currency == 1) {
                    df = new DecimalFormat("#0.0");
                }
                Message msg = new Message();
                msg.getData().putInt("id", R.id.textview_cur_db);
                msg.getData().putInt("id2", R.id.textview_cur_db_land);
                // This is called before getMainValue, because in octave average mode it adds the
                // sample that getMainValue then divides by.
                msg.getData().putString("txt", getCurrentValue(df, SPL));
                setTextViewVal.sendMessage(msg);

                double mainValue = getMainValue(SPL, maxDbFrequency, currentUnphaseHoldMax);
                setMainText(df.format(mainValue) + " dB");
                // The limit check latches: one reading outside the range keeps isLimit true until
                // stopPlay or reset.
                if (amplLimitFrom != OptionsContainer.AUTO_AMPL) {
                    isLimit = isLimit || mainValue < amplLimitFrom;
                    if (amplLimit == 0)
                        amplLimit = mainValue;
                }
                if (amplLimitTo != OptionsContainer.AUTO_AMPL) {
                    isLimit = isLimit || mainValue > amplLimitTo;
                    if (amplLimit == 0)
                        amplLimit = mainValue;
                }
                Message message = new Message();
                message.getData().putInt("id", R.id.textview_max_hz);
                message.getData().putInt("id2", R.id.textview_max_hz_land);
                message.getData().putString("txt", getFreqValue(df, maxDbFrequency));
                setTextViewVal.sendMessage(message);
                Message message2 = new Message();
                message2.getData().putBoolean("isAmplLimit", isLimit);
                // The frequency-limit highlight stays on for as long as a peak is latched.
                if (peakInd != -1)
                    message2.getData().putBoolean("isFreqLimit", true);
                else
                    message2.getData().putBoolean("isFreqLimit", false);
                setColorToLimit.sendMessage(message2);
                Log.i(TAG, "9) sendMessage = " + System.currentTimeMillis());
            }
        }
    }

    /**
     * BASSRIDE adds 6.3 dB to the SPL, or to the captured amplLimit once a limit has tripped. A
     * latched peak shows its own level with no offset. In octave mode it relies on the values set
     * by setOctaveValues earlier in the same block.
     */
    private String getCurrentValue(DecimalFormat df, double SPL) {
        if (octaves == null)
            if (curModeType == Device.ModeType.BASSRIDE) {
                if (peakInd == -1)
                    if (isLimit)
                        return df.format(amplLimit + 6.3) + " dB";
                    else
                        return df.format(SPL + 6.3) + " dB";
                else
                    return df.format(peakMainValue) + " dB";
            } else if (curModeType == Device.ModeType.RTA)
                if (peakInd == -1)
                    return df.format(SPL) + " dB";
                else
                    return df.format(peakMainValue) + " dB";
            else if (peakInd == -1)
                return df.format(SPL) + " dB";
            else
                return df.format(peakMainValue) + " dB";
        else {
            if (valueType == OptionsContainer.MeasureValue.MAX)
                return df.format(fftView.octaveValues.get(maxOctave)) + " dB";
            else {
                // Average band level. Example: bands of 60, 70 and 80 dB give 70. Each average is
                // also summed for getMainValue.
                double totalValue = 0;
                for (double value : fftView.octaveValues) {
                    totalValue += value;
                }
                double average = totalValue / fftView.octaveValues.size();
                accumedSQL += average;
                accumedSQLcount++;
                return df.format(average) + " dB";
            }
        }
    }

    /**
     * Returns one level per octave in list order and records the strictly loudest in maxOctave, so
     * ties keep the earlier band.
     */
    private ArrayList<Double> calculateOctave() {
        ArrayList<Double> SPLList = new ArrayList<Double>();
        double maxDb = Double.NEGATIVE_INFINITY;
        for (Octave octave : octaves) {
            double SPL = getOctaveSPL(octave);
            if (SPL > maxDb) {
                maxOctave = octaves.indexOf(octave);
                maxDb = SPL;
            }
            SPLList.add(SPL);
        }
        return SPLList;
    }

    /**
     * Sums the squared linear magnitudes over bins low to high inclusive and returns power dB.
     * Example: two bins of magnitude 10 give 200, which is 23.01 dB. A sum of zero returns 0
     * rather than -infinity.
     */
    private double getOctaveSPL(Octave octave) {
        double SPL = 0;
        for (int i = octave.low; i <= octave.high; i++)
            if (fftView.curAccumType == FFTView.AccumType.RESET)
                SPL += Math.pow(currentUnphaseAmps[i], 2);
            else
                SPL += Math.pow(currentUnphaseAmps[i], 2);

        if (SPL != 0)
            return 10 * Math.log10(SPL);
        else
            return 0;
    }

    // Возвращает КНИ в процентах
    private double getTHD(MaxDbFrequency mdbf) {
        // Adds the squared magnitudes at 2f, 3f and so on below half the work rate, with bins
        // truncated from Hz. Example: f=1000, rate 8000 and harmonic magnitudes 3 and 4 against a
        // fundamental of 100 give 5%. mdbf.maxDb is linear here.
        double harmonicFrequency = mdbf.maxFrequency * 2;
        double defaultHarmonicFrequency = 0;
        double SPL = 0;
        int harmonicOrder = 2;
        if (harmonicFrequency > 0) {
            while (harmonicFrequency < device.getWorkRate() / 2) {
                SPL += Math.pow(currentUnphaseAmps[(int) (harmonicFrequency / device.getFreqStep())], 2);
                defaultHarmonicFrequency = mdbf.maxFrequency;
                harmonicFrequency = defaultHarmonicFrequency * ++harmonicOrder;
            }
            return 100 * Math.sqrt(SPL) / mdbf.maxDb;
        } else
            return 0;
    }

    private void setMainText(String text) {
        Message message = new Message();
        message.getData().putInt("id", R.id.textview_max_db);
        message.getData().putInt("id2", R.id.textview_max_db_land);
        message.getData().putString("txt", text);
        setTextViewVal.sendMessage(message);
    }

    /**
     * Combines the power of the chosen bin and two neighbours on each side, then adds the device
     * offset and the per-Hz correction. Example: index 10 with 2 Hz bins uses correction[19]. The
     * two bins at each edge return just the offset.
     */
    private double getSPL(int index) {
        double SPL = 0;
        double coeff = device.getCoeff();
        if (index >= 2 && index <= currentUnphaseAmps.length - 3)
            SPL = 20 * Math.log10(Math.sqrt(Math.pow(currentUnphaseAmps[index - 2], 2) +
                    Math.pow(currentUnphaseAmps[index - 1], 2) + Math.pow(currentUnphaseAmps[index], 2) + Math.pow(currentUnphaseAmps[index + 1], 2) +
                    Math.pow(currentUnphaseAmps[index + 2], 2))) + coeff + getCorrectionForHz(index * device.getFreqStep());
        else
            SPL = coeff;

        return SPL;
    }

    /**
     * A latched peak shows its bin frequency. In ACCUM for SPL or RTA, the session maximum is
     * shown. Octave mode otherwise shows the loudest band's centre frequency.
     */
    private String getFreqValue(DecimalFormat df, MaxDbFrequency curMaxDbFrequency) {
        if (octaves == null) {
            if (peakInd == -1)
                if (curModeType.equals(Device.ModeType.SPL) || curModeType.equals(Device.ModeType.RTA))
                    if (fftView.curAccumType.equals(FFTView.AccumType.ACCUM))
                        return df.format(maxCurFreq.maxFrequency) + " Hz";
                    else
                        return df.format(curMaxDbFrequency.maxFrequency) + " Hz";
                else
                    return df.format(curMaxDbFrequency.maxFrequency) + " Hz";
            else
                return df.format(peakInd * device.getFreqStep()) + " Hz";
        } else {
            if (curModeType.equals(Device.ModeType.SPL) || curModeType.equals(Device.ModeType.RTA))
                if (fftView.curAccumType.equals(FFTView.AccumType.ACCUM))
                    return df.format(maxCurFreq.maxFrequency) + " Hz";
                else
                    return df.format(octaves.get(maxOctave).central) + " Hz";
            else
                return df.format(octaves.get(maxOctave).central) + " Hz";
        }
    }

    private double getMainValue(double SPL, MaxDbFrequency curMaxDbFrequency, MaxDbFrequency currentUnphaseHoldMax) {
        // maxSPL is updated on every call, whatever mode is active.
        if (this.maxSPL < SPL)
            this.maxSPL = SPL;
        if (octaves == null)
            if (fftView.curAccumType == FFTView.AccumType.RESET)
                if (curModeType == Device.ModeType.SPL)
                    return SPL;
                else if (curModeType == Device.ModeType.BASSRIDE) {
                    // Example: period 3 with readings 90, 95 and 92 adds 95, giving 95/1 + 6.3 =
                    // 101.3. Until the first group completes the count is 0 and the double
                    // division yields NaN.
                    periodArray.add(SPL);
                    if (periodArray.size() == period) {
                        double maxValue = 0;
                        for (double value : periodArray)
                            if (value > maxValue)
                                maxValue = value;
                        periodArray.clear();
                        accumedSPLcount++;
                        accumedSPL += maxValue;
                    } else if (periodArray.size() > period)
                        periodArray.clear();
                    return (accumedSPL / accumedSPLcount) + 6.3;
                } else if (curModeType == Device.ModeType.RTA)
                    return curMaxDbFrequency.maxDb;
                else
                    return 0;
            else if (fftView.curAccumType == FFTView.AccumType.ACCUM)
                if (curModeType == Device.ModeType.SPL)
                    return maxSPL;
                else if (curModeType == Device.ModeType.RTA)
                    return currentUnphaseHoldMax.maxDb;
                else
                    return 0;
            else
                return 0;
        else if (valueType == OptionsContainer.MeasureValue.MAX)
            return fftView.octaveValues.get(maxOctave);
        else
            return accumedSQL / accumedSQLcount;
    }

    /**
     * -infinity lets any real level replace a held value. The return value is always 0.
     */
    private int ClearHoldAmp() {
        int i = -1;
        for (double a : this.currentUnphaseHoldAmps) {
            i++;
            this.currentUnphaseHoldAmps[i] = Double.NEGATIVE_INFINITY;
        }
        return 0;
    }

    // Выдет макс Гц и его индекс, а так же макс дБ
    private MaxDbFrequency GetMaxFrequency(double[] unphaseAmps) {
        MaxDbFrequency maxDb = new MaxDbFrequency();
        double peakAmp = 0;
        int peakCandidateInd = -1;
        int ind = -1;
        int maxFrequencyIndex = 0;
        double maxAmp = Double.NEGATIVE_INFINITY;

        for (double real : unphaseAmps) {
            ind++;
            if (ind == 0)
                continue;
            double Hz = ind * WORK_RATE_DIV_CHUNK;
            if ((Hz < options.getMinFreq()) || (Hz > options.getMaxFreq()))
                continue;

            if (real > maxAmp) {
                if (freqLimit == OptionsContainer.AUTO_AMPL || Hz < freqLimit) {
                    maxAmp = real;
                    maxFrequencyIndex = ind;
                } else if (freqLimit != OptionsContainer.AUTO_AMPL && Hz >= freqLimit)
                    if (peakInd == -1 && real > peakAmp) {
                        peakCandidateInd = ind;
                        peakAmp = real;
                    }
            }
        }

        if (peakCandidateInd != -1 && peakInd == -1 && checkFreqLimit)
            peakInd = peakCandidateInd;

        // Example: index 40 with 2.5 Hz bins gives 100 Hz.
        maxDb.maxFrequency = (maxFrequencyIndex * WORK_RATE_DIV_CHUNK);
        maxDb.maxFrequencyInd = maxFrequencyIndex;
        maxDb.maxDb = maxAmp;
        return maxDb;
    }

    /**
     * RESET uses the five-bin SPL and ACCUM uses the single bin's level. It is called while the
     * array still holds linear magnitudes.
     */
    private double getPeakMainValue() {
        if (peakInd != -1)
            if (fftView.curAccumType == FFTView.AccumType.RESET)
                return getSPL(peakInd);
            else if (fftView.curAccumType == FFTView.AccumType.ACCUM)
                return 20 * Math.log10(currentUnphaseAmps[peakInd]) + device.getCoeff();
            else
                return 0;
        else
            return 0;
    }

    public FFTView getFftView() {
        return this.fftView;
    }

    public GraphView getGraphView() {
        return this.graphView;
    }

    private double voltsToDb(double volts, double frequency) {
        // Example: 0.02 gives 1, which divided by 20 µPa is 50,000, or 93.98 dB before the offset
        // and correction.
        double Pascal = volts * 1000 / 20;
        double dPa = Pascal / 2e-05;

        double x = 20 * Math.log10(dPa);

        x += DeviceManager.getInstance(getContext()).getCurrentDevice().getCoeff();
        x += getCorrectionForHz(frequency);

        return x;
    }

    /**
     * The table is indexed by whole Hz minus one and clamped at both ends. Example: 20.7 Hz uses
     * index 19 and 0.5 Hz uses index 0. An empty table gives index -1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    private float getCorrectionForHz(double Hz) {
        float[] correction = DeviceManager.getInstance(getContext()).getCurrentDevice().getCorrections();
        int index = (int) Math.floor(Hz) - 1;
        if (index < 0)
            index = 0;
        if (index > correction.length - 1)
            index = correction.length - 1;
        return correction[index];
    }

    /**
     * Sends only "id", so just the single device-name view is updated.
     */
    public void setDeviceName(String device) {
        this.deviceName = device;
        Message msgTime = new Message();
        msgTime.getData().putInt("id", R.id.textview_analyz_device_name);
        msgTime.getData().putString("txt", device);
        setTextViewVal.sendMessage(msgTime);

    }

    /**
     * Called once measuring really starts, either immediately or after the countdown.
     */
    public interface FormToActivity {
        void startPlay();
    }

    /**
     * maxDb is in the same scale as the array that was scanned, either linear magnitude or dB.
     */
    public class MaxDbFrequency {
        public double maxDb;
        public double maxFrequency;
        public int maxFrequencyInd;
    }

}
