/*
 * A text preference that keeps only an integer. setText parses the input, persists its canonical
 * string and tells dependents whenever the preference starts or stops holding a number. getText
 * returns that same canonical form.
 */
package com.ralsarix.refactor.widget;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class EditTextIntegerPreference extends EditTextPreference {

	private Integer mInteger; // This value must not be set directly; use setText instead

	public EditTextIntegerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Limits the soft keyboard to digits with an optional sign, as in all three constructors.
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	public EditTextIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	public EditTextIntegerPreference(Context context) {
		super(context);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	@Override
	public void setText(String text) {
		// Blocking is checked before and after the update, so dependents are notified only when it
		// flips.
		final boolean wasBlocking = shouldDisableDependents();
		// Input that does not parse becomes null; "007" is stored as "7".
		mInteger = parseInteger(text);
		persistString(mInteger != null ? mInteger.toString() : null);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	/**
	 * Blocks dependents while no integer is held, or while disabled, as Preference does.
	 */
	@Override
	public boolean shouldDisableDependents() {
		return mInteger == null || !isEnabled();
	}

	@Override
	public String getText() {
		return mInteger != null ? mInteger.toString() : null;
	}

	private static Integer parseInteger(String text) {
		try {
			// Integer.parseInt throws NumberFormatException on null, on non-digits and on values
			// beyond int range, so each of these yields null.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
