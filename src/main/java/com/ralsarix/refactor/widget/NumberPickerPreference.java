/*
 * A dialog preference that edits an integer with a NumberPicker limited to 100..10000.
 * onSetInitialValue takes the value from the persisted int or the XML default. The picker shows
 * that value when the dialog is created, and setValue writes the result back only when the dialog
 * is confirmed.
 */
package com.ralsarix.refactor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference {
    private NumberPicker mPicker;
    private int mNumber = 0;

    public NumberPickerPreference(Context context) {
        this(context, null);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Lets long titles wrap instead of being cut to one line, at 18 sp.
        TextView title = (TextView)view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    @Override
    protected View onCreateDialogView() {
        // NumberPicker exists only from API level 11, so older releases get no dialog content
        // view.
        if (Build.VERSION.SDK_INT >= 11) {
            mPicker = new NumberPicker(getContext());
            mPicker.setMinValue(100);
            mPicker.setMaxValue(10000);
            mPicker.setValue(mNumber);
            return mPicker;
        } else {
            return null;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus first commits any number typed into the picker's text field before
            // the value is read.
            mPicker.clearFocus();
            setValue(mPicker.getValue());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute falls back to 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restores the persisted value, with the current mNumber as fallback, or applies the XML
        // default.
        setValue(restoreValue ? getPersistedInt(mNumber) : (Integer)defaultValue);
    }

    public void setValue(int value) {
        if (shouldPersist()) {
            persistInt(value);
        }

        // Listeners are notified only on an actual change, while persisting happens whenever
        // shouldPersist allows it.
        if (value != mNumber) {
            mNumber = value;
            notifyChanged();
        }
    }
}
