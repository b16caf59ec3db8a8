/*
 * Describes the settings of one measurement mode for the real-time analysis form. Subclasses
 * supply the mode-specific spinner contents, ranges and defaults, and the shared methods here fill
 * the common spinners and build numeric labels with fillArray. The chosen values travel in an
 * OptionsContainer. getOptions loads it as JSON through SettingsManager and falls back to
 * getDefaultOptions when nothing is stored. saveOptions writes it back under the same key, and
 * applyOptions copies it into the form and its views.
 */
package com.ralsarix.refactor.model;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralsarix.R;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.widget.RealTimeAnalyzForm;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public abstract class Options implements Serializable{


    public abstract void initChannelCount(Context context, Spinner channelCountSpinner);

    public abstract int getMinFreq();

    public abstract int getMaxFreq();

    public abstract int getMinAmpl();

    public abstract int getMaxAmpl();

    public abstract void initPeriod(Context context, Spinner periodSpinner);

    /**
     * Currency always offers the same two choices, 1 and 2, whatever the mode.
     */
    public void initCurrency(Context context, Spinner currencySpinner) {
        String[] items = new String[] {"1", "2"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.graph_options_spinner_item, items);
        currencySpinner.setAdapter(adapter);
    }

    public void initMeasureTime(Context context, Spinner measureTimeSpinner) {
        // This yields 31 entries: "None" first, then 10 through 300 in steps of 10.
        String[] items = fillArray(10, 300, 10, "None");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.graph_options_spinner_item, items);
        measureTimeSpinner.setAdapter(adapter);
    }

    public abstract void initScaleType(Context context, Spinner scaleTypeSpinner);

    public abstract void initInterpolation(Context context, Spinner interpolationSpinner);

    public abstract void initMeasureValue(Context context, Spinner measureValueSpinner);

    public abstract void initFreqRange(Context context, Spinner minSpinner, Spinner maxSpinner);

    public abstract void initFreqLimit(Context context, Spinner freqLimitSpinner);

    public abstract void initAmplRange(Context context, Spinner minSpinner, Spinner maxSpinner);

    public abstract void initAmplLimits(Context context, Spinner amplMinSpinner, Spinner amplMaxSpinner);

    public abstract List<Integer> getAvailableOptionsArray(Context context);

    /**
     * Builds spinner labels from minValue up to maxValue in steps of delta, with zeroValue placed
     * before them when it is non-null. A last value that does not land on a step is dropped, so
     * (10, 35, 10, null) gives 10, 20, 30. A delta of zero makes the integer division throw
     * ArithmeticException.
     */
    protected String[] fillArray(int minValue, int maxValue, int delta, String zeroValue) {
        int iter = (maxValue - minValue)/delta;
        int startIndex = 0;
        int arraySize = iter + 1;
        int startValue = minValue;
        // A minimum below the step is listed on its own, the series then starts at the step
        if (minValue < delta) {
            startIndex ++;
            startValue = delta;
            iter = (maxValue - startValue)/delta;
            // Adds one slot for the lone minimum, so (5, 30, 10, null) gives 5, 10, 20, 30.
            arraySize = iter + 2;
        }
        if(zeroValue != null) {
            arraySize++;
            startIndex++;
        }
        String[] array = new String[arraySize];
        if (minValue < delta) {
            array[0] = Integer.toString(minValue);
        }
        if (zeroValue != null) {
            // The zero label sits just before the series, which puts it after the lone minimum
            // when there is one.
            array[startIndex - 1] = zeroValue;
        }
        for (int i = 0; i <= iter; i++) {
            array[i + startIndex] = Integer.toString(startValue + i * delta);
        }
        return array;
    }

    public void initVaweScale(Context context, Spinner vaweScaleSpinner) {
        String[] items = new String[] {"1", "2", "3", "4"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.graph_options_spinner_item, items);
        vaweScaleSpinner.setAdapter(adapter);
    }

    public abstract OptionsContainer getDefaultOptions();

    public OptionsContainer getOptions(Context context) {
        // Stored JSON is keyed by the subclass's simple name, so each mode keeps its own settings,
        // and renaming a subclass loses what was saved under the old name.
        String settings = SettingsManager.getSettingsForMode(context, getClass().getSimpleName());
        if (settings == null) {
            return getDefaultOptions();
        }
        return new Gson().fromJson(settings, OptionsContainer.class);
    }

    public void saveOptions(Context context, OptionsContainer container) {
        SettingsManager.setSettingsForMode(context, getClass().getSimpleName(), new Gson().toJson(container));
    }

    /**
     * Only currency, measuring time, wave scale, scale type and the amplitude and frequency bounds
     * reach the form; the container's other fields are not applied here.
     */
    public void applyOptions(RealTimeAnalyzForm realTimeAnalyzForm, OptionsContainer optionsContainer) {
        realTimeAnalyzForm.currency = optionsContainer.currency;
        realTimeAnalyzForm.timeMeasuring = optionsContainer.timeMeasuring;
        realTimeAnalyzForm.getGraphView().waveScale = optionsContainer.waveScale;
        realTimeAnalyzForm.getFftView().curScaleType = optionsContainer.scaleType;
        realTimeAnalyzForm.getFftView().amplFrom = optionsContainer.minAmpl;
        realTimeAnalyzForm.getFftView().amplTo = optionsContainer.maxAmpl;
        realTimeAnalyzForm.getFftView().freqFrom = optionsContainer.minFreq;
        realTimeAnalyzForm.getFftView().freqTo = optionsContainer.maxFreq;
    }
}
