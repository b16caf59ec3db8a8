/*
 * Shows incoming integer samples as rows of hex numbers in green, one row every 14 pixels, and
 * keeps only as many rows as the height holds. incomeVals can run on any thread: it edits the row
 * list under the lock that onDraw takes, then requests a redraw through a handler bound to the
 * thread that built the view.
 */
package com.ralsarix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class NumbersView extends View
{
	private final LinkedList<String> vals = new LinkedList<String>();
	private int countInRaw = 0;
	private Handler invalidateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			NumbersView.this.invalidate();
		}
	};


	public NumbersView(Context context)
	{
		super(context);
		// The list starts with one empty row, which the first values are appended to.
		vals.add("");
	}

	public NumbersView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		vals.add("");
	}

	public NumbersView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		vals.add("");
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Paint p = new Paint();
		p.setColor(Color.GREEN);
		p.setTextSize(12f);
		p.setStyle(Paint.Style.FILL);

		synchronized (vals)
		{
			int i = 14;
			for (String val : vals)
			{
				canvas.drawText(val, 3, i, p);
				i += 14;
			}
		}
	}

	public void incomeVals(LinkedList<Integer> vals)
	{
		synchronized (this.vals)
		{
			String strVal;
			for (Integer val : vals)
			{
				// Adding 32768 and keeping 16 bits maps -32768 to "0", 0 to "8000" and 32767 to
				// "ffff".
				int s = val.intValue() + 32768;
				s = s & 0xFFFF;
				strVal = Integer.toHexString(s);

				// The last row always stays, since values are appended to it.
				if (this.vals.size() > 1 && this.vals.size() >= this.getHeight() / 14)
				{
					this.vals.removeFirst();
					countInRaw = 0;
				}
				// A row grows to five values; the first row, which starts empty, ends with four
				// values after a leading separator.
				if (countInRaw < 4)
				{
					countInRaw++;
					this.vals.add(this.vals.removeLast() + "  " + strVal);
				}
				else
				{
					countInRaw = 0;
					this.vals.add(strVal);
				}
			}
		}
		invalidateHandler.sendEmptyMessage(0);
	}
}
