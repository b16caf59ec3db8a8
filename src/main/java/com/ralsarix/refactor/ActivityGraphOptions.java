/*
 * Shows a screen of spinners and checkboxes for graph settings and returns the chosen values to
 * the caller. onCreate takes an Options object, which fills the spinners and says which rows
 * appear, and an OptionsContainer holding the current values, both from the intent extras. The
 * setup steps bind the views, show the available rows, fill the spinners, select the stored
 * values, pair the low/high range spinners and finally attach the scale-type listener. When the
 * screen closes, finish reads every control back into a fresh OptionsContainer and sets it as the
 * activity result.
 */
package com.ralsarix.refactor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ralsarix.R;
import com.ralsarix.refactor.model.Options;
import com.ralsarix.refactor.model.OptionsContainer;
import com.ralsarix.util.LowHighSpinnerController;

import java.util.Arrays;

public class ActivityGraphOptions extends Activity {
    public static final String OPTIONS_PARAM = "options";
    public static final String OPTIONS_CONTAINER_PARAM = "options_container";
    private Spinner mChannelCount;
    private Spinner mCurrency;
    private Spinner mMeasureTime;
    private Spinner mFreqLimit;
    private Spinner mVaweScale;
    private Spinner mAmplRangeFrom;
    private Spinner mAmplRangeTo;
    private Spinner mFreqRangeFrom;
    private Spinner mFreqRangeTo;
    private Spinner mPeriod;
    private Spinner mAmplLimitFrom;
    private Spinner mAmplLimitTo;
    private Spinner mInterpolation;
    private Spinner mMeasureValue;
    private Spinner mScaleType;
    private CheckBox mCountdown;
    private Options options;
    /**
     * Replaced in onCreate by the container from the intent; initVisibility and restoreValues read
     * it as the starting values.
     */
    private OptionsContainer result = new OptionsContainer();
    private CheckBox mCheckLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph_options_activity);
        // Both extras are read without checks, so the launching intent must carry them under these
        // keys.
        options = (Options) getIntent().getExtras().get(OPTIONS_PARAM);
        result = (OptionsContainer) getIntent().getExtras().get(OPTIONS_CONTAINER_PARAM);

        // restoreValues reads each spinner's adapter, so it comes after initValues, which hands
        // every spinner to options; pairing and the listener are added only once the stored values
        // are selected.
        initFields();
        initVisibility();
        initValues();
        restoreValues();
        setUtils();
        initListeners();
    }

    private void initListeners() {
        mScaleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first two entries hide the measure-value row and any later entry shows it;
                // initVisibility makes the same choice from result.scaleType when the screen
                // opens.
                if (position > 1) {
                    findViewById(R.id.measure_value_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.measure_value_layout).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void restoreValues() {
        setSpinnerValue(mChannelCount, result.channelCount);
        setSpinnerValue(mCurrency, result.currency);
        setSpinnerValue(mMeasureTime, result.timeMeasuring);
        setSpinnerValue(mVaweScale, result.waveScale);
        setSpinnerValue(mAmplRangeFrom, result.minAmpl);
        setSpinnerValue(mAmplRangeTo, result.maxAmpl);
        setSpinnerValue(mFreqRangeFrom, result.minFreq);
        setSpinnerValue(mFreqRangeTo, result.maxFreq);
        setSpinnerValue(mFreqLimit, result.freqLimit);
        mCheckLimit.setChecked(result.checkFreqLimit);
        mCountdown.setChecked(result.countDown);
        setSpinnerValue(mPeriod, result.period);
        setSpinnerValue(mAmplLimitFrom, result.amplMinLimit);
        setSpinnerValue(mAmplLimitTo, result.amplMaxLimit);
        setSpinnerValue(mInterpolation, result.interpolation);
        // The spinner position is the index in the enum's values() order, so the spinner's entries
        // must follow that order for the right one to be selected; a value not in the list gives
        // index -1.
        mMeasureValue.setSelection(Arrays.asList(OptionsContainer.MeasureValue.values()).indexOf(result.measureValue));
        mScaleType.setSelection(Arrays.asList(OptionsContainer.ScaleType.values()).indexOf(result.scaleType));
    }

    /**
     * Finds the value's decimal text among the adapter's entries, for example value 8 with entries
     * "4","8" selects position 1. A value with no matching entry falls back to position 0, and so
     * does a match at position 0. A value stored as AUTO_AMPL is looked up by its number text, so
     * it is found only if the adapter lists that text. If the spinner has no adapter, the
     * exception is swallowed and the selection is left as it was.
     */
    private void setSpinnerValue(Spinner spinner, int value) {
        try {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
            int spinnerPosition = adapter.getPosition(Integer.toString(value));
            if (spinnerPosition > 0) {
                spinner.setSelection(spinnerPosition);
            } else {
                spinner.setSelection(0);
            }
        } catch (NullPointerException e) {
        }
    }

    private void setUtils() {
        // Each pair is passed lower spinner first, upper second; the controllers are not kept in
        // fields here.
        new LowHighSpinnerController(mAmplRangeFrom, mAmplRangeTo);
        new LowHighSpinnerController(mFreqRangeFrom, mFreqRangeTo);
        new LowHighSpinnerController(mAmplLimitFrom, mAmplLimitTo);
    }

    private void initValues() {
        options.initChannelCount(this, mChannelCount);
        options.initCurrency(this, mCurrency);
        options.initMeasureTime(this, mMeasureTime);
        options.initFreqLimit(this, mFreqLimit);
        options.initVaweScale(this, mVaweScale);
        options.initScaleType(this, mScaleType);
        options.initAmplRange(this, mAmplRangeFrom, mAmplRangeTo);
        options.initFreqRange(this, mFreqRangeFrom, mFreqRangeTo);
        options.initPeriod(this, mPeriod);
        options.initAmplLimits(this, mAmplLimitFrom, mAmplLimitTo);
        options.initInterpolation(this, mInterpolation);
        options.initMeasureValue(this, mMeasureValue);
    }

    private void initVisibility() {
        // Only rows whose ids options returns are made visible; every other row keeps the
        // visibility set in the layout.
        for (Integer id : options.getAvailableOptionsArray(this)) {
            findViewById(id).setVisibility(View.VISIBLE);
        }
        if (result.scaleType == OptionsContainer.ScaleType.LINEAR
                || result.scaleType == OptionsContainer.ScaleType.LOG) {
            findViewById(R.id.measure_value_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.measure_value_layout).setVisibility(View.VISIBLE);
        }
    }

    private void initFields() {
        mChannelCount = (Spinner) findViewById(R.id.channel_count_spinner);
        mCurrency = (Spinner) findViewById(R.id.currency_spinner);
        mMeasureTime = (Spinner) findViewById(R.id.measure_time_spinner);
        mFreqLimit = (Spinner) findViewById(R.id.freq_limit_spinner);
        mVaweScale = (Spinner) findViewById(R.id.vawe_scale_spinner);
        mScaleType = (Spinner) findViewById(R.id.scale_type_spinner);
        mAmplRangeFrom = (Spinner) findViewById(R.id.ampl_range_from_spinner);
        mAmplRangeTo = (Spinner) findViewById(R.id.ampl_range_to_spinner);
        mFreqRangeFrom = (Spinner) findViewById(R.id.freq_range_from_spinner);
        mFreqRangeTo = (Spinner) findViewById(R.id.freq_range_to_spinner);
        mPeriod = (Spinner) findViewById(R.id.period_spinner);
        mAmplLimitFrom = (Spinner) findViewById(R.id.ampl_limits_from_spinner);
        mAmplLimitTo = (Spinner) findViewById(R.id.ampl_limits_to_spinner);
        mInterpolation = (Spinner) findViewById(R.id.interpolation_spinner);
        mMeasureValue = (Spinner) findViewById(R.id.measure_value_spinner);

        mCheckLimit = (CheckBox) findViewById(R.id.check_freq_limit_checkbox);
        mCountdown = (CheckBox) findViewById(R.id.countdown_checkbox);
    }

    /**
     * Every exit through finish, including the default back handling, returns RESULT_OK with the
     * current selections. The container goes under OPTIONS_PARAM, not OPTIONS_CONTAINER_PARAM.
     */
    @Override
    public void finish() {
        OptionsContainer result = getValues();
        Intent intent = new Intent();
        intent.putExtra(OPTIONS_PARAM, result);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Builds a new container rather than editing the one passed in, so any field not assigned here
     * keeps OptionsContainer's default.
     */
    private OptionsContainer getValues() {
        OptionsContainer result = new OptionsContainer();
        result.channelCount = toInt((String) mChannelCount.getSelectedItem());
        result.currency = toInt((String) mCurrency.getSelectedItem());
        result.timeMeasuring = toInt((String) mMeasureTime.getSelectedItem());
        result.freqLimit = toInt((String) mFreqLimit.getSelectedItem());
        result.waveScale = toInt((String) mVaweScale.getSelectedItem());
        result.maxAmpl = toInt((String) mAmplRangeTo.getSelectedItem());
        result.minAmpl = toInt((String) mAmplRangeFrom.getSelectedItem());
        result.maxFreq = toInt((String) mFreqRangeTo.getSelectedItem());
        result.minFreq = toInt((String) mFreqRangeFrom.getSelectedItem());
        result.period = toInt((String) mPeriod.getSelectedItem());
        result.amplMinLimit = toInt((String) mAmplLimitFrom.getSelectedItem());
        result.amplMaxLimit = toInt((String) mAmplLimitTo.getSelectedItem());
        result.interpolation = toInt((String) mInterpolation.getSelectedItem());
        // Finds the selected label's index in scaleNames and uses it as an index into
        // ScaleType.values(). For example, a label at index 2 gives ScaleType.values()[2], so both
        // arrays must be in the same order.
        result.scaleType = OptionsContainer.ScaleType.values()[Arrays.asList(OptionsContainer.scaleNames).indexOf(mScaleType.getSelectedItem())];
        String measureName  = (String) mMeasureValue.getSelectedItem();
        // With no selection, measureValue keeps its default; otherwise the label must be exactly
        // an enum constant name for valueOf.
        if(measureName!=null) {
            result.measureValue = OptionsContainer.MeasureValue.valueOf(measureName);
        }
        result.checkFreqLimit = mCheckLimit.isChecked();
        result.countDown = mCountdown.isChecked();
        return result;
    }

    /**
     * "250" becomes 250. Any text that does not parse maps to AUTO_AMPL, including a label entry
     * or a null selection, because parseInt throws NumberFormatException on null.
     */
    private int toInt(String selectedItem) {
        int res;
        try {
            res = Integer.parseInt(selectedItem);

        } catch (NumberFormatException e) {
            res = OptionsContainer.AUTO_AMPL;
        }
        return res;
    }
}
