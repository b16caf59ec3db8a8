/*
 * A TextView whose text size follows its height. When the text would then be too wide, it shrinks
 * the size in proportion and squeezes the glyphs with textScaleX to fill the width.
 */
package com.ralsarix.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewStretch extends TextView
{
	public TextViewStretch(Context context)
	{
		super(context);
	}

	public TextViewStretch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TextViewStretch(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private void refitText(float textWidthA, float textHeightA)
	{
		if (textWidthA <= 0 || textHeightA <= 0)
			return;

		float density = getResources().getDisplayMetrics().density;

		float targetWidth = textWidthA - this.getPaddingLeft() - this.getPaddingRight();

		// сбрасываем textScaleX,
		// так как текст может сократиться по ширине
		this.setTextScaleX(1);

		Paint mTestPaint = new Paint(this.getPaint());

		// The pixel height divided by density and floored becomes the size; measured widths are
		// multiplied by density again to compare them with pixel widths.
		mTestPaint.setTextSize((float) Math.floor(textHeightA / density));
		float textWidth = mTestPaint.measureText((String) this.getText()) * density;

		if(textWidth > targetWidth)
		{
			// With width 200, height 40, density 2, no padding and a width of 240 at size 20, the
			// height becomes floor(40*200/240) = 33 and the size 16; the scale then divides 200 -
			// 33/4 by the width measured at 16.
			textHeightA = (float) Math.floor(textHeightA * targetWidth / textWidth);

			this.setTextSize((float) Math.floor(textHeightA / density));
			mTestPaint.setTextSize((float) Math.floor(textHeightA / density));

			this.setTextScaleX((targetWidth - textHeightA / 4) / (mTestPaint.measureText((String) this.getText()) * density));
		}
		else
		{
			this.setTextSize((float) Math.floor(textHeightA / density));
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
	{
		refitText(this.getWidth(), this.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		refitText(w, h);
	}
}
