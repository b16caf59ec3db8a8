/*
 * Keeps the numeric value in one spinner below the other's. It listens to both spinners and resets
 * the low spinner to its first entry whenever the pair would be equal or inverted.
 */
package com.ralsarix.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class LowHighSpinnerController implements AdapterView.OnItemSelectedListener
{
	private Spinner low;
	private Spinner high;

	// Внимание! Число в нижнем Spinner всегда должно быть меньше числа в верхнем

	public LowHighSpinnerController(Spinner low, Spinner high)
	{
		this.low = low;
		this.high = high;

		low.setOnItemSelectedListener(this);
		high.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		int l;
		int h;

		try
		{
			// The newly picked item comes from the adapter by position and the other value from
			// its current selection, so picking 50 as high while low shows 100 resets low to index
			// 0. Non-integer items change nothing.
			if (parent.equals(low))
			{
				l = Integer.parseInt((String) low.getAdapter().getItem(position));
				h = Integer.parseInt((String) high.getSelectedItem());
				if (l >= h)
					low.setSelection(0);
			}
			else
			{
				l = Integer.parseInt((String) low.getSelectedItem());
				h = Integer.parseInt((String) high.getAdapter().getItem(position));
				if (l >= h)
					low.setSelection(0);
			}
		}
		catch (NumberFormatException e)
		{
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
