/*
 * A TextView that finds by binary search a text size at which its text fits the available width.
 * It refits on measure, on text change and on width change.
 */
package com.ralsarix.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class FontFitTextView extends TextView
{
	private Paint mTestPaint;

	public FontFitTextView(Context context)
	{
		super(context);
		initialise();
	}

	public FontFitTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialise();   
	}

	private void initialise()
	{
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
	}

	private void refitText(String text, int textWidth) 
	{
		if (textWidth <= 0)
			return;

		// The pixel width is divided by density before it is compared with measureText.
		int targetWidth = (int) ((textWidth - this.getPaddingLeft() - this.getPaddingRight()) / getContext().getResources().getDisplayMetrics().density);

		float hi = 68;
		float lo = 6;
		final float threshold = 0.5f;

		mTestPaint.set(this.getPaint());

		float l = lo;
		float h = hi;

		float lastL = lo;

		// двоичный поиск размера шрифта, при котором текст помещается по ширине
		while((h - l) > threshold)
		{
			// The 6–68 interval halves from 62 on each pass, so the loop runs seven times before
			// the gap drops to 0.5 or below.
			float size = (h+l)/2;
			mTestPaint.setTextSize(size);
			if(mTestPaint.measureText(text) >= targetWidth)
			{
				h = size; // too big
			}
			else
			{
				// lastL keeps the lower bound from before this step, so the size applied is the
				// previous fitting bound rather than the last one found; if nothing fits, it stays
				// 6.
				lastL = l;
				l = size; // too small
			}
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, lastL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = this.getMeasuredHeight();
		refitText(this.getText().toString(), parentWidth);
		// The view claims the full width from the spec and keeps the height the superclass
		// measured.
		this.setMeasuredDimension(parentWidth, height);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
	{
		// Before the first layout getWidth() is 0, so refitText returns without changing the size.
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw)
			refitText(this.getText().toString(), w);
	}
}
