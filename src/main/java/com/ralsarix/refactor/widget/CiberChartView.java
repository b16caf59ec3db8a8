/*
 * Draws one of four chart layouts, chosen by the public type field: a square plot of x/y pairs, a
 * frequency curve with Hz labels, or a history line with a left value axis. Callers push data
 * through makePoints, makePoints2 or makeHistoryPoints. These fill the point arrays and the shared
 * min/max fields, then post a redraw through the handler. Before drawing, onDraw replaces the
 * lower Y bound from SettingsManager, and also the upper one unless that setting is Auto. Paints
 * and formats are built in init and rebuilt by the setters.
 */
package com.ralsarix.refactor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralsarix.R;
import com.ralsarix.refactor.util.SettingsManager;

import java.text.DecimalFormat;
import java.util.List;

public class CiberChartView extends View {

	public enum Type {
		LOG, ROUND, HISTORY, MATRIX
	};

	private final static String TAG = "CiberChartView";
	/**
	 * Length of both point arrays and the exact number of entries makePoints and makePoints2 read,
	 * so their inputs must hold at least this many.
	 */
	private static final int POINT_COUNT = 2048;

	/**
	 * Pixels kept free left of the plot for axis labels in HISTORY and MATRIX mode;
	 * getHistoryPointCount subtracts the same strip.
	 */
	private final int baLeftPadding = 80;
	private int valsStoreCount = 1;
	/**
	 * Frequency span of the LOG axis in Hz. stepHz is the width of one bin and stays 0 until
	 * makePoints2 runs in LOG mode.
	 */
	private double fromHzLog = 10, toHzLog = 22100, stepHz = 0;
	/**
	 * In LOG mode a new segment starts only once the next bin lies more than this many pixels
	 * right of the last drawn point.
	 */
	private float MIN_COLUMN_WIDTH = 1;
	private int maxPoint = 0;

	private String mExampleString; // TODO: use a default from R.string...
	private int mLineColor = Color.RED; // TODO: use a default from R.color...
	private int mFontColor = Color.WHITE; // TODO: use a default from
											// R.color...
	private int labelTextSize = 14;
	private float mExampleDimension = 0f; // TODO: use a default from
											// R.dimen...
	private Drawable mExampleDrawable;

	private TextPaint mTextPaint;
	private Paint grapthPaint, textPaint, textPaint2, linesPaint, grapthPaint2;
	private float mTextWidth;
	private DecimalFormat decimalFormat, df;

	/**
	 * Data bounds shared between the data setters and onDraw, which derives scaleX and scaleY from
	 * them.
	 */
	private int minValX = Integer.MAX_VALUE, maxValX = Integer.MIN_VALUE, minValY = Integer.MAX_VALUE,
			maxValY = Integer.MIN_VALUE;
	private Paint grapthOuterPaint;
	private int vertsCount = 6;
	private int horizCount = 6;

	/**
	 * x/y pairs for ROUND and LOG, filled by makePoints or makePoints2.
	 */
	private int[] mPointsX = new int[POINT_COUNT];
	private int[] mPointsY = new int[POINT_COUNT];

	/**
	 * Values for HISTORY and MATRIX, replaced as a whole by makeHistoryPoints.
	 */
	private double[] baPoints = new double[0];
	private Context _context;
	private float mTextHeight;

	/**
	 * Picks the layout in onDraw; makeHistoryPoints and makePoints2 also branch on it, so set it
	 * before pushing data.
	 */
	public Type type = Type.MATRIX;

	public CiberChartView(Context context) {
		super(context);
		_context = context;
		init(null, 0);
	}

	public CiberChartView(Context context, AttributeSet attr) {
		super(context, attr);
		_context = context;
		init(attr, 0);
	}

	public CiberChartView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		_context = context;
		init(attr, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Only requests a redraw; the stored points are kept.
	 */
	public void clear() {
		invalidateHandler.sendEmptyMessage(0);
	}

	/**
	 * Handler() binds to the looper of the thread that constructs the view, so invalidate runs
	 * there whichever thread sends the message.
	 */
	private Handler invalidateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CiberChartView.this.invalidate();
		}
	};

	public void makeHistoryPoints(List<Double> points) {
		// Scans the list once, copying each value and widening the Y bounds. MATRIX starts the
		// bounds at plus and minus 100000 so the data alone sets them; other types start at 0, so
		// their range always includes zero.
		baPoints = new double[points.size()];
		if (type == Type.MATRIX) {
			maxValY = -100000;
			minValY = 100000;
		} else {
			maxValY = 0;
			minValY = 0;
		}
		for (int i = 0; i < points.size(); i++) {
			double val = points.get(i);
			if (val < minValY) {
				// Bounds are stored rounded to int, e.g. 2.6 becomes 3.
				minValY = (int) Math.round(val);
			}
			if (val > maxValY) {
				maxValY = (int) Math.round(val);
			}
			baPoints[i] = val;
		}
		// Guards against a zero range, which onDraw divides by; e.g. MATRIX values that are all 5
		// give min 5 and max 6.
		if (maxValY <= minValY) {
			maxValY = minValY + 1;
		}
		invalidateHandler.sendEmptyMessage(0);
	}

	public void makePoints(List<Integer> vx, List<Integer> vy) {
		// Bounds are reset before each scan so older data cannot widen them.
		minValX = minValY = Integer.MAX_VALUE;
		maxValX = maxValY = Integer.MIN_VALUE;

		for (int i = 0; i < POINT_COUNT; i++) {
			int x = vx.get(i);
			int y = vy.get(i);

			if (x < minValX) {
				minValX = x;
			}
			if (x > maxValX) {
				maxValX = x;
			}
			if (y < minValY) {
				minValY = y;
			}
			if (y > maxValY) {
				maxValY = y;
			}

			mPointsX[i] = x;
			mPointsY[i] = y;
		}
		invalidateHandler.sendEmptyMessage(0);
	}

	public void makePoints2(int[] vx, int[] vy) {
		minValX = minValY = Integer.MAX_VALUE;
		maxValX = maxValY = Integer.MIN_VALUE;

		Log.i("TAG", "");
		for (int i = 0; i < POINT_COUNT; i++) {
			int x = vx[i];
			int y = vy[i];

			if (x < minValX) {
				minValX = x;
			}
			if (x > maxValX) {
				maxValX = x;
			}
			if (y < minValY) {
				minValY = y;
			}
			if (y > maxValY) {
				// The strict comparison keeps the index of the first maximum when several bins
				// share it.
				maxPoint = i;
				maxValY = y;
			}

			mPointsX[i] = x;
			mPointsY[i] = y;
		}
		switch (type) {
		case LOG:
			// 22100 Hz over 2048 bins gives about 10.79 Hz per bin.
			stepHz = 22100 / (double) POINT_COUNT;
			break;
		}

		invalidateHandler.sendEmptyMessage(0);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CiberChartView, defStyle, 0);

		mExampleString = a.getString(R.styleable.CiberChartView_exampleString);
		mLineColor = a.getColor(R.styleable.CiberChartView_lineColor, mLineColor);
		// Use getDimensionPixelSize or getDimensionPixelOffset when dealing
		// with
		// values that should fall on pixel boundaries.
		mExampleDimension = a.getDimension(R.styleable.CiberChartView_exampleDimension, mExampleDimension);

		if (a.hasValue(R.styleable.CiberChartView_exampleDrawable)) {
			mExampleDrawable = a.getDrawable(R.styleable.CiberChartView_exampleDrawable);
			mExampleDrawable.setCallback(this);
		}
		// Recycle hands the TypedArray back, so every attribute must be read before this call.
		a.recycle();
		// Converts 12 dp to pixels, rounded to the nearest pixel: a density of 2.0 gives 24.5,
		// stored as 24.
		labelTextSize = (int) (12 * getContext().getResources().getDisplayMetrics().density + 0.5f);

		// Set up a default TextPaint object
		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.LEFT);

		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Recreates the paints and number formats used for drawing.
	 */
	private void invalidateTextPaintAndMeasurements() {

		// 4 px paint used for the ROUND lines.
		grapthPaint = new Paint();
		grapthPaint.setColor(this.getResources().getColor(R.color.chart_fill_color));
		grapthPaint.setStyle(Paint.Style.FILL);
		grapthPaint.setStrokeWidth(4);

		// 8 px paint used for the LOG and history lines.
		grapthPaint2 = new Paint();
		grapthPaint2.setColor(this.getResources().getColor(R.color.chart_fill_color));
		grapthPaint2.setStyle(Paint.Style.FILL);
		grapthPaint2.setStrokeWidth(8);

		textPaint = new Paint();
		textPaint.setColor(this.getResources().getColor(R.color.black));
		textPaint.setTextSize(labelTextSize);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		// HISTORY and MATRIX draws switch this to RIGHT and each LOG label sets CENTER again, so
		// the alignment carries over from one draw to the next.
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint2 = new Paint();
		textPaint2.setColor(Color.GREEN);
		textPaint2.setTextSize(labelTextSize);
		textPaint2.setTextScaleX(0.75f);
		textPaint2.setAntiAlias(true);
		textPaint2.setStyle(Paint.Style.FILL);
		textPaint2.setTextAlign(Paint.Align.RIGHT);

		linesPaint = new Paint();
		linesPaint.setColor(this.getResources().getColor(R.color.chart_line_color));
		linesPaint.setStyle(Paint.Style.FILL);
		// Dashes of 5 px on and 5 px off, used for the frame and the centre cross.
		linesPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		linesPaint.setStrokeWidth(1);

		decimalFormat = new DecimalFormat("#0");

		grapthOuterPaint = new Paint();
		grapthOuterPaint.setColor(0xff9ccf7b);
		grapthOuterPaint.setStyle(Paint.Style.STROKE);
		grapthOuterPaint.setStrokeWidth(1);
		// Formats the Hz labels, e.g. 4000 as "4000".
		df = new DecimalFormat("#0.#");

		invalidate();
	}

	/**
	 * Truncates toward zero, then rounds up to a multiple of 10, 5 or 2, chosen by the last digit:
	 * 47 gives 50, 43 gives 45, 41 gives 42, 40 stays 40 and 1 stays 1. Negative inputs have a
	 * negative remainder and take the last branch, so -47 gives -46.
	 */
	private int roundGrad(float val) {
		int valInt = (int) val;
		int mod = valInt % 10;

		if (mod == 0) {
			return valInt;
		} else {
			if (valInt == 1) {
				return 1;
			} else if (mod < 10 && mod > 5) {
				return ((int) Math.ceil((valInt / 10.0)) * 10);
			} else if (mod <= 5 && mod > 2) {
				return ((int) Math.ceil((valInt / 5.0)) * 5);
			} else {
				return ((int) Math.ceil((valInt / 2.0)) * 2);
			}
		}
	}

	public int getHistoryPointCount() {
		invalidate();
		// One history point per 2 px of plot width left after paddings and the label strip: a 500
		// px wide view with no padding gives (500 - 80) / 2 = 210.
		int size = Math.round(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() - baLeftPadding) / 2;
		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		float contentHeight = getHeight() - paddingTop - paddingBottom;

		float contentWidth = getWidth() - paddingLeft - paddingRight;

		// These settings must parse as integers, apart from a top limit of "Auto", or parseInt
		// throws while drawing. The base value always replaces minValY; a fixed top limit also
		// replaces maxValY, and a base at or above it is moved 100 below it.
		String valLimit = SettingsManager.getTopLimitValue(_context);
		minValY = Integer.parseInt(SettingsManager.getBaseValue(_context));
		if (!valLimit.equals("Auto")) {
			maxValY = Integer.parseInt(SettingsManager.getTopLimitValue(_context));
			if (minValY >= maxValY) {
				minValY = maxValY - 100;
			}
		}

		float xOffset = 0f, yOffset = 0f, w = 0f, h = 0f, bottomHzMarkerH = 20;
		float r;
		// ROUND uses a centred square whose side is the smaller content dimension: content 300
		// wide and 500 high gives w = h = 300 and yOffset 200, half of it above the square. LOG
		// keeps 20 px at the bottom for Hz labels; HISTORY and MATRIX shift the plot right by the
		// label strip.
		switch (type) {
		case ROUND:
			if (contentHeight > contentWidth) {
				yOffset = contentHeight - contentWidth;
				w = contentWidth;
			} else {
				xOffset = contentWidth - contentHeight;
				w = contentHeight;
			}
			h = w;
			contentHeight = getHeight();
			break;
		case LOG:
			h = contentHeight - bottomHzMarkerH;
			w = contentWidth;
			break;
		case HISTORY:
		case MATRIX:
			textPaint.setTextAlign(Paint.Align.RIGHT);
			w = contentWidth - baLeftPadding;
			paddingLeft += baLeftPadding;
			h = contentHeight;
			break;
		}

		valsStoreCount = (int) w;
		float cW = paddingLeft + xOffset / 2 + w;
		float cH = paddingTop + yOffset / 2 + h;

		// Pixels per data unit on each axis; Y values are drawn upward from the bottom edge cH.
		float scaleY = h / (maxValY - minValY);
		float scaleX = w / (maxValX - minValX);

		// Dashed frame around the plot, followed by a cross through its centre.
		canvas.drawLine(paddingLeft + xOffset / 2, paddingTop + yOffset / 2 + 1, cW, paddingTop + yOffset / 2 + 1,
				linesPaint);
		canvas.drawLine(cW, paddingTop + yOffset / 2, cW, cH, linesPaint);
		canvas.drawLine(cW, cH, paddingLeft + xOffset / 2, cH, linesPaint);
		canvas.drawLine(paddingLeft + xOffset / 2, cH, paddingLeft + xOffset / 2, paddingTop + yOffset / 2, linesPaint);

		canvas.drawLine(paddingLeft + xOffset / 2 + w / 2, paddingTop + yOffset / 2, paddingLeft + xOffset / 2 + w / 2, cH, linesPaint);
		canvas.drawLine(paddingLeft + xOffset / 2, paddingTop + yOffset / 2 + h / 2, cW, paddingTop + yOffset / 2 + h / 2, linesPaint);

		float maxY, startY = 0, startX = 0;
		int i;
		switch (type) {
		case ROUND:
			// Draws only when the first x is non-zero; y is flipped by subtracting from the full
			// view height set for ROUND above.
			if (mPointsX[0] != 0) {

				canvas.clipRect(new RectF(paddingLeft + xOffset / 2 - 1, paddingTop + yOffset / 2 - 1, cW + 1, cH + 1), Region.Op.REPLACE);

				int init = mPointsX[0];
				startY = contentHeight - (paddingTop + yOffset / 2 + scaleY * (mPointsY[0] - minValY));
				Log.i(TAG, "Graph scaleX=" + scaleX + " valsStoreCount=" + valsStoreCount + " w=" + w + " vals=" + mPointsX.length);
				startX = paddingLeft + xOffset / 2 + scaleX * (init - minValX);
				for (i = 0; i < mPointsX.length; i++) {
					float pointY = contentHeight - (paddingTop + yOffset / 2 + scaleY * (mPointsY[i] - minValY));
					float pointX = paddingLeft + xOffset / 2 + scaleX * (mPointsX[i] - minValX);
					// Zero-length segments are skipped.
					if (startX != pointX || startY != pointY) {
						canvas.drawLine(startX, startY, pointX, pointY, grapthPaint);
					}
					startX = pointX;
					startY = pointY;
				}

				canvas.clipRect(new RectF(paddingLeft + xOffset / 2 - 1, paddingTop + yOffset / 2 - 1, cW + 1, cH + 1), Region.Op.REPLACE);
				Log.i(TAG, "graph end = " + System.currentTimeMillis());
			}
			break;
		case LOG:
			// Hz per pixel: a 1000 px plot gives 22090 / 1000 = 22.09, so the 4000 Hz label sits
			// (4000 - 10) / 22.09 ≈ 180.6 px right of paddingLeft.
			r = (float) (toHzLog - fromHzLog) / w;
			// Labels go every 4000 Hz from 0 to 20000, six in all; the first reads 10Hz and sits
			// at the left edge because the axis starts at fromHzLog.
			for (i = 0; i < toHzLog;) {
				String txt;
				double l = i;
				if (i == 0) {
					txt = "10Hz";
				} else {
					txt = df.format(i) + "Hz";
				}
				
				float xp;
				if (i == 0) {
					xp = paddingLeft;
				} else {
					xp = (float) (paddingLeft + (l - fromHzLog) / r);
				}
				float yp = (float) (paddingTop + yOffset / 2 + contentHeight - bottomHzMarkerH + 1 + textPaint.getTextSize());
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(txt, xp, yp, textPaint);
				i += 4000;
			}

			// The curve is drawn only when the first bin is non-zero.
			if (mPointsY[0] != 0) {
				canvas.clipRect(new RectF(paddingLeft + xOffset / 2 - 1, paddingTop + yOffset / 2 - 1, cW + 1, cH + 1), Region.Op.REPLACE);

				int barCount = mPointsY.length;
				float scaleFq = (float) (toHzLog - fromHzLog) / (w);
				maxY = 0;
				for (i = 0; i < barCount; i++) {
					// Bin i sits at (i + 1) * stepHz Hz. With 10.79 Hz per bin and 22.09 Hz per
					// pixel, bins lie 0.49 px apart, so a segment is drawn about every third bin
					// and the bins between are passed over. With stepHz 0 every bin shares one x
					// and no segment is drawn.
					float fq = paddingLeft + xOffset / 2 + (float) (stepHz * (i + 1)) / scaleFq;
					float hY = paddingTop + yOffset / 2 + contentHeight - 10 - scaleY * (mPointsY[i] - minValY) + 10;

					if (i == 0) {
						startX = fq;
						startY = hY;
					} else {
						maxY = (int) Math.max(startY, maxY);
						if ((fq - startX) > (MIN_COLUMN_WIDTH)) {
							if (startX != fq || startY != hY) {
								canvas.drawLine(startX, startY, fq, hY, grapthPaint2);
							}
							maxY = Integer.MIN_VALUE;
							startX=fq; startY=hY;
						}
					}
				}
				canvas.clipRect(new RectF(paddingLeft + xOffset / 2 - 1, paddingTop + yOffset / 2 - 1, cW + 1, cH + 1), Region.Op.REPLACE);
			}
			break;
		case HISTORY:
		case MATRIX:
			// Drawn only when there is data and its first value is non-negative.
			if (baPoints.length > 0 && baPoints[0] >= 0) {

				// The rounded top bound is written back to the field, so the labels below use it.
				maxValY = roundGrad(maxValY);

				float topY = contentHeight - 10;
				String txt;

				// MATRIX labels the minimum, midpoint and maximum at the bottom, middle and top,
				// right-aligned just left of the plot.
				if (type == Type.MATRIX) {
					txt = Integer.toString(roundGrad(minValY));
					canvas.drawText(txt, paddingLeft - textPaint.getTextScaleX() * txt.length() - 2, paddingTop + topY, textPaint);

					txt = Integer.toString(roundGrad(minValY + (maxValY - minValY) / 2));
					canvas.drawText(txt, paddingLeft - textPaint.getTextScaleX() * txt.length() - 2, paddingTop + topY / 2, textPaint);

					txt = Integer.toString(roundGrad(maxValY));
					canvas.drawText(txt, paddingLeft - textPaint.getTextScaleX() * txt.length() - 2, paddingTop + textPaint.getTextSize(), textPaint);
				} else {
					// HISTORY labels 0, half the maximum and the maximum, e.g. a maximum of 100
					// gives 0, 50 and 100. A maximum below 2 gives step 0 and skips the labels,
					// which keeps the loop from repeating forever.
					int strStep = maxValY / 2;
					String strTxt;
					if (strStep > 0) {

						for (int k = 0; k <= maxValY; k += strStep) {
							strTxt = Integer.toString(k);
							// Labels above zero are moved 10 px down.
							float strY = topY - scaleY * (k - minValY) + paddingTop + (k > 0 ? 10 : 0);
							canvas.drawText(strTxt, paddingLeft - textPaint.getTextScaleX() * strTxt.length() - 2, strY, textPaint);
						}
					}
				}

				canvas.clipRect(new RectF(paddingLeft - 1, paddingTop - 1, cW + 1, cH + 1), Region.Op.INTERSECT);
				for (i = 0; i < baPoints.length; i++) {
					// each point lies two pixels to the right of the previous one
					float fq = (i == 0 ? paddingLeft : startX) + 2;
					// Larger values sit higher: topY minus the scaled value, then shifted 10 px
					// down.
					float hY = yOffset / 2 + topY - (float) (scaleY * (baPoints[i] - minValY)) + paddingTop + 2 * 5;

					// The first point only sets the start of the line.
					if (i > 0 && (startX != fq || startY != hY)) {
						canvas.drawLine(startX, startY, fq, hY, grapthPaint2);
					}
					startX = fq;
					startY = hY;
				}
				canvas.clipRect(new RectF(paddingLeft - 1, paddingTop - 1, cW + 1, cH + 1), Region.Op.INTERSECT);
			}
			break;
		}
	}

	/**
	 * Gets the example string attribute value.
	 * 
	 * @return The example string attribute value.
	 */
	public String getExampleString() {
		return mExampleString;
	}

	/**
	 * Sets the view's example string attribute value.
	 * 
	 * @param exampleString
	 *            The example string attribute value to use.
	 */
	public void setExampleString(String exampleString) {
		mExampleString = exampleString;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Gets the font color attribute value.
	 * 
	 * @return The font color attribute value.
	 */
	public int getFontColor() {
		return mFontColor;
	}

	/**
	 * Sets the view's font color attribute value.
	 * 
	 * @param fontColor
	 *            The font color attribute value to use.
	 */
	public void setFontColor(int fontColor) {
		mFontColor = fontColor;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Gets the line color attribute value.
	 * 
	 * @return The line color attribute value.
	 */
	public int getLineColor() {
		return mLineColor;
	}

	/**
	 * Sets the view's line color attribute value.
	 * 
	 * @param lineColor
	 *            The line color attribute value to use.
	 */
	public void setLineColor(int lineColor) {
		mLineColor = lineColor;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Gets the example dimension attribute value.
	 * 
	 * @return The example dimension attribute value.
	 */
	public float getExampleDimension() {
		return mExampleDimension;
	}

	/**
	 * Sets the view's example dimension attribute value.
	 * 
	 * @param exampleDimension
	 *            The example dimension attribute value to use.
	 */
	public void setExampleDimension(float exampleDimension) {
		mExampleDimension = exampleDimension;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Gets the example drawable attribute value.
	 * 
	 * @return The example drawable attribute value.
	 */
	public Drawable getExampleDrawable() {
		return mExampleDrawable;
	}

	/**
	 * Sets the view's example drawable attribute value.
	 * 
	 * @param exampleDrawable
	 *            The example drawable attribute value to use.
	 */
	public void setExampleDrawable(Drawable exampleDrawable) {
		mExampleDrawable = exampleDrawable;
	}
}
