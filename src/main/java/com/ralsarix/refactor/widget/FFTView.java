/*
 * Draws amplitude spectra as vertical bars, either one bar per group of frequency bins on a linear
 * or log frequency axis, or one bar per octave band. incomeVals (or setAccumType) picks the reset
 * or accumulated frame, and processScaleHz averages it with recent frames, finds the dB bounds and
 * the peak, then publishes the result under mainLock and posts to invalidateHandler. onDraw takes
 * the same lock, recomputes the pixel scales in calculateParams, paints the grid and the bars,
 * then signals the device's ready handler. Octave mode reads octaveValues and octaveHoldValues, so
 * setOctaveValues must run before a frame arrives in that mode.
 */
package com.ralsarix.refactor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader.TileMode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralsarix.processing.Octave;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.model.Options;
import com.ralsarix.refactor.model.OptionsContainer;
import com.ralsarix.refactor.model.OptionsContainer.ScaleType;
import com.ralsarix.refactor.model.OptionsFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class FFTView extends View  {

	private static final String TAG = "FFT-View";

	public enum AccumType {
		RESET, ACCUM
	}
	
	/**
	 * When not AUTO_AMPL, only bins below this frequency in Hz can become maxPoint, the bin whose
	 * column gets the peak gradient.
	 */
	public int freqLimit = OptionsContainer.AUTO_AMPL;
	public boolean checkFreqLimit= false;

	/**
	 * Each of these four overrides a computed bound when not AUTO_AMPL: amplFrom and amplTo
	 * replace the dB range in processScaleHz, and freqFrom and freqTo replace the options'
	 * frequency range in calculateParams.
	 */
	public int amplFrom = OptionsContainer.AUTO_AMPL;
	public int amplTo = OptionsContainer.AUTO_AMPL;
	public int freqFrom = OptionsContainer.AUTO_AMPL;
	public int freqTo = OptionsContainer.AUTO_AMPL;
	
	//интеполяция графика
	public int interpolation = 1;
	
	private Paint textPaint;
	private Paint textPaint2;
	private LinearGradient shader;
	private Paint grapthPaint;
	private Paint grapthOuterPaint;
	private Paint linesPaint;

	/**
	 * freqStep is Hz per bin from the device; lenX is the frequency span in Hz (linear) or decades
	 * (log), and scaleX is that span per plot pixel.
	 */
	private float freqStep;
	private double scaleX;
	private double lenX;
	private double fromHzLog;
	private double toHzLog;

	/**
	 * lenY is the dB span maxVal - minVal, and scaleY is dB per plot pixel.
	 */
	private double lenY;
	private double scaleY;
	/**
	 * paintGraph merges neighbouring bins until a column is wider than this many pixels.
	 */
	private float MIN_COLUMN_WIDTH = 1f;

	/**
	 * Target pixel gap between grid lines; it is turned into value units through scaleX or scaleY
	 * and then rounded by roundGrad.
	 */
	private static final int MIN_GRAD_SPACE = 80; // in pixels

	// padding постояннные
	public static final int PAD_RIGHT = 2;
	public static final int PAD_TOP = 8;
	public static final int PAD_BOT = 15;
	/**
	 * The left padding holds the dB labels, which are drawn right-aligned at PAD_LEFT - 4.
	 */
	public static final int PAD_LEFT = 40;

	/**
	 * Index into drawVals of the highest averaged bin inside lowPoint..toPoint, subject to
	 * freqLimit.
	 */
	private int maxPoint;
	private DecimalFormat df;

	/**
	 * The y-axis bounds in dB; these start values only apply until processScaleHz recomputes them
	 * for the first frame.
	 */
	private int minVal = 100;
	private int maxVal = 180;

	//low и high контроля
	private int lowPoint;
	/**
	 * Bin range drawn: lowPoint = fromHz / freqStep, toPoint = toHz / freqStep, e.g. freqStep 10,
	 * range 20..20000 gives bins 2..2000, so drawVals needs at least toPoint + 1 entries.
	 */
	private int toPoint;

	private Device.ModeType modeType = Device.ModeType.SPL;
	private Options options;

	// Создаем масштаб
	public AccumType curAccumType = AccumType.RESET;
	/**
	 * LINEAR and LOG draw the bin graph; any other value draws octave bars. Only LOG gets the
	 * logarithmic grid.
	 */
	public ScaleType curScaleType = ScaleType.LINEAR;
	
	/**
	 * Active frequency range in Hz, rewritten by each calculateParams call from freqFrom/freqTo or
	 * the options.
	 */
	private int fromHz = 10;
	private int toHz = 22050;
	private Device mDevice;
	private double[] drawVals;
	private int groupStep = 200;

	/**
	 * Raw frame last handed to processScaleHz, replaced under mainLock; clear sets it to a
	 * zero-filled array.
	 */
	private double[] currentUnphaseAmps = null;
	
	/**
	 * Sliding windows of the last interpolation frames (bins or octave lists) that are averaged
	 * before drawing.
	 */
	private LinkedList<double[]> interArray = new LinkedList<double[]>();
	private LinkedList<ArrayList<Double>> interOctaveArray = new LinkedList<ArrayList<Double>>();

	private double firstHz = 10;
	private double lastHz = 22050;

	long lastTime = 0;
	
	// Вывод на экран
	private int maxOctave;
	/**
	 * A non-null octaves switches processScaleHz to octave mode. octaveValues holds the latest
	 * band levels, octaveHoldValues each band's maximum since the last clear, and octaveValuesDraw
	 * what paintOctaveGraph paints.
	 */
	public ArrayList<Octave> octaves;
	public ArrayList<Double> octaveValues;
	public ArrayList<Double> octaveValuesDraw;
	public ArrayList<Double> octaveHoldValues;

	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */

	public FFTView(Context context) {
		super(context);
		// Every constructor ends here, so the paints and frequency range exist before the first
		// onDraw.
		initGraph();
	}

	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public FFTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGraph();
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view.
	 */
	public FFTView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGraph();
	}

	private void initGraph() {
		// The current device decides the mode, and the mode's options give the default frequency
		// range.
		mDevice = DeviceManager.getInstance(getContext()).getCurrentDevice();

		modeType = mDevice.getMode();
		options = OptionsFactory.getOptions(modeType);
		
		fromHz = options.getMinFreq();
		toHz = options.getMaxFreq();

		// Labels keep at most one decimal: 22050 prints as "22050", 2.5 as "2.5".
		df = new DecimalFormat("#0.#");

		grapthPaint = new Paint();
		grapthPaint.setColor(0xff00ff00);

		// Placeholder gradient; the paint methods replace the shader for every column they draw.
		shader = new LinearGradient(0, 0, 5, 100, 0xff00ff00, 0xffff0000, TileMode.CLAMP);
		grapthPaint.setShader(shader);
		grapthPaint.setStyle(Style.FILL);

		grapthOuterPaint = new Paint();
		grapthOuterPaint.setColor(0xff9ccf7b);
		grapthOuterPaint.setStyle(Style.STROKE);
		grapthOuterPaint.setStrokeWidth(1);

		textPaint = new Paint();
		textPaint.setColor(0xff00ff00);
		textPaint.setTextSize(12);
		textPaint.setTextScaleX(0.75f);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint2 = new Paint();
		textPaint2.setColor(0xff00ff00);
		textPaint2.setTextSize(12);
		textPaint2.setTextScaleX(0.75f);
		textPaint2.setAntiAlias(true);
		textPaint2.setStyle(Style.FILL);
		textPaint2.setTextAlign(Paint.Align.RIGHT);

		linesPaint = new Paint();
		linesPaint.setColor(0xff848284);
		linesPaint.setStyle(Style.FILL);
		// Dashed grid: 5 px drawn, 5 px skipped.
		linesPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float canvHeight = getHeight();
        float canvWidth = getWidth();

        Log.d(TAG, "onDraw");
		
        // processScaleHz swaps drawVals and the scale type under this lock, so one paint never
        // mixes two frames.
        synchronized (mainLock) {
        	Log.d(TAG, "onDraw synchro IN");
			//Инициализрация начальных вычислений
			calculateParams(canvWidth, canvHeight);
			Log.d(TAG, "onDraw calculated");

			// The grid follows the scale type; octave mode falls through to the linear grid.
			if (curScaleType.equals(ScaleType.LOG)) {
				paintLogWorkArea(canvas, canvWidth, canvHeight);
			} else {
				paintLinearWorkArea(canvas, canvWidth, canvHeight);
			}
			Log.d(TAG, "onDraw area painted");
			if (curScaleType.equals(ScaleType.LINEAR) || curScaleType.equals(ScaleType.LOG)) {
				paintGraph(canvas, canvWidth, canvHeight);
			} else {
				paintOctaveGraph(canvas, canvWidth, canvHeight);
			}
			
			Log.d(TAG, "onDraw graph painted");

			// After each painted frame, posts a message with what 0 and arg1 1 to the device's
			// ready handler.
			if (mDevice != null) {
				Message msg = mDevice.mReadyHandler.obtainMessage(0, 1, 0);
            	mDevice.mReadyHandler.sendMessage(msg);
            }
			
			Log.d(TAG, "onDraw ready sended");
		}
        
        Log.d(TAG, "Synchro out");
	}

	private void paintOctaveGraph(Canvas canvas, float canvWidth,
			float canvHeight) {
		// Nothing is painted until processScaleHz has built octaveValuesDraw.
		if (octaves == null ||
			octaveValues == null ||
			octaveValuesDraw == null || octaveValuesDraw.size() <= 0) return;
		
        // Clips the left label margin so bars cannot cover the dB labels; the full clip is
        // restored at the end.
        canvas.clipRect(new RectF(PAD_LEFT, 0, canvWidth, canvHeight),
				Region.Op.REPLACE);
		//высчитываем ширину столбиков
		double widthColumn = (canvWidth - PAD_RIGHT - PAD_LEFT)/octaveValues.size();
		// Bands share the plot width equally, e.g. 440 px wide with 42 px padding and 10 bands
		// gives 39.8 px per bar.
		for (int i = 0; i < octaveValuesDraw.size(); i++) {
			float drawLeft = (float) ((double)i*widthColumn + PAD_LEFT);
			float drawRight = (float) ((double)(i+1)*widthColumn + PAD_LEFT);
			
			float canvVal = fromValToPixel(octaveValuesDraw.get(i), canvHeight);
			
			// Band maxOctave, the loudest, gets the alternate gradient.
			if (i == maxOctave) {
				shader = new LinearGradient(drawLeft, canvVal, drawRight, canvHeight - PAD_BOT, 0xffce1010, 0xff930808, TileMode.CLAMP);
			} else {
				shader = new LinearGradient(drawLeft, canvVal, drawRight, canvHeight - PAD_BOT, 0xff73ba00, 0xff008200, TileMode.CLAMP);
			}
			
			grapthPaint.setShader(shader);
			// Filled once with the gradient, then outlined with the stroke paint.
			canvas.drawRect(new RectF(drawLeft, canvVal, drawRight, canvHeight - PAD_BOT), grapthPaint);
			canvas.drawRect(new RectF(drawLeft, canvVal, drawRight,
					canvHeight - PAD_BOT), this.grapthOuterPaint);
		}
		canvas.clipRect(new RectF(0, 0, canvWidth, canvHeight),
				Region.Op.REPLACE);
	}

	private void paintGraph(Canvas canvas, float canvWidth, float canvHeight) {

		if (drawVals == null || drawVals.length <= 0)
			return;

		canvas.clipRect(new RectF(PAD_LEFT, 0, canvWidth, canvHeight),
				Region.Op.REPLACE);

		// init marks the first bin, columnTop starts at Integer.MIN_VALUE so the first max takes
		// columnVal, and flagMax records that maxPoint fell in the current column.
		boolean init = true;
		int columnTop = Integer.MIN_VALUE;
		boolean flagMax = false;
		float columnVal = 0;
		float canvFromPixel = 0;

		// Перебираем все точки графика
		for (int i = lowPoint; i <= toPoint; i++) {
			// Pixels are integers, so several bins can share one x position.
			float canvToPixel = fromFreqToPixel(freqStep * i);
			float canvVal = fromValToPixel(drawVals[i], canvHeight);

			if (init) {
				// первая точка открывает первый столбик
				columnVal = canvVal;
				canvFromPixel = canvToPixel;
				init = false;
			} else {
				// columnVal stays fixed within a column, so the column's top is the pixel of the
				// bin that opened it.
				columnTop = (int) Math.max(columnVal, columnTop);

				// столбик рисуется, когда набралась минимальная ширина
				if (canvToPixel - canvFromPixel > MIN_COLUMN_WIDTH) {
					if (flagMax) {
						shader = new LinearGradient(canvFromPixel, columnVal,
								canvToPixel, canvHeight - PAD_BOT, 0xffce1010,
								0xff930808, TileMode.CLAMP);
					} else {
						shader = new LinearGradient(canvFromPixel, columnVal,
								canvToPixel, canvHeight - PAD_BOT, 0xff73ba00,
								0xff008200, TileMode.CLAMP);
					}

					grapthPaint.setShader(shader);

					canvas.drawRect(new RectF(canvFromPixel, columnTop,
							canvToPixel, canvHeight - PAD_BOT), grapthPaint);

					// плоскосто боковых линий
					canvas.drawRect(new RectF(canvFromPixel, columnTop,
							canvToPixel, canvHeight - PAD_BOT), grapthOuterPaint);

					columnVal = canvVal;
					canvFromPixel = canvToPixel;
					columnTop = Integer.MIN_VALUE;
					flagMax = false;
				}

				// Set after the draw check, so the peak colour goes to the column whose span
				// contains or starts at maxPoint.
				if (i == maxPoint) {
					flagMax = true;
				}
			}
		}

		canvas.clipRect(new RectF(0, 0, canvWidth, canvHeight),
				Region.Op.REPLACE);
	}

	/**
	 * Higher values give smaller y: height 200, minVal 100, scaleY 0.5 puts 150 dB at y 200 - 100
	 * = 100.
	 */
	private float fromValToPixel(double d, float canvHeight) {
		return (float) (canvHeight - (d - minVal) / scaleY);
	}

	/**
	 * Log example: range 10..10000 Hz is 3 decades; over 300 px scaleX is 0.01, so 100 Hz maps to
	 * (2 - 1) / 0.01 + 40 = 140. The result is truncated to an int.
	 */
	private int fromFreqToPixel(float f) {
		int pos = 0;
		switch (curScaleType) {
		case LOG:
			pos = (int) ((Math.log10(f) - fromHzLog) / scaleX)
					+ PAD_LEFT;
			break;
		default:
			pos = (int) ((f - fromHz) / scaleX) + PAD_LEFT;
			break;
		}

		return pos;
	}

	/**
	 * onDraw passes the real size; processScaleHz passes 1 × 1 just to refresh the range and
	 * lowPoint/toPoint, and the scales from that call are replaced on the next onDraw.
	 */
	private void calculateParams(float canvWidth, float canvHeight) {

		//устанавливаем значения с локальных параметров
		if (freqFrom!=OptionsContainer.AUTO_AMPL) fromHz = freqFrom;
		else fromHz = options.getMinFreq();
		if (freqTo!=OptionsContainer.AUTO_AMPL) toHz = freqTo;
		else toHz = options.getMaxFreq();
		
		// fromHz and toHz must be positive for the log scale to be finite.
		fromHzLog = Math.log10(fromHz);
		toHzLog = Math.log10(toHz);

		Log.d(TAG, "calculateParams from to");
		
		// Высчитываем лэн х
		switch (curScaleType) {
		case LOG:
			lenX = toHzLog - fromHzLog;
			break;
		default:
			lenX = (toHz - fromHz);
			break;
		}
		
		Log.d(TAG, "calculateParams lenX");

		lenY = (maxVal - minVal);
		
		Log.d(TAG, "calculateParams lenY");

		// Получаем коэффициент маштабирования
		scaleX = lenX / (canvWidth - PAD_RIGHT - PAD_LEFT);
		scaleY = lenY / (canvHeight - PAD_TOP - PAD_BOT);

		Log.d(TAG, "calculateParams scales");

		// Получаем шачл частоты
		freqStep = mDevice.getFreqStep();
		
		Log.d(TAG, "calculateParams step");

		//получаем c каких по счету элементов будем рисовать график
		//и до каких
		lowPoint = (int)(fromHz/freqStep);
		toPoint = (int)(toHz/freqStep);
		Log.d("TOPOINT", Integer.toString(toPoint));
		
		Log.d(TAG, "calculateParams low high");
	}

	private void paintLogWorkArea(Canvas canvas, float canvWidth,
			float canvHeight) {
		float topGridLinesOff = PAD_TOP;
		float gradPosY = canvHeight - PAD_BOT;

		// получаем красивые пробелы между текстами по оси у
		float gradSpaceY = (float) (scaleY * MIN_GRAD_SPACE);
		// Grid steps below 1 dB are raised to 1 before rounding.
		int gradY = roundGrad(gradSpaceY < 1f ? 1f : gradSpaceY);

		// Получаем порядок значения минимальной частоты, 10, 100, 1000, ...
		int startVal = (int) Math.pow(10, Math.floor(Math.log10(fromHz)));

		// From 20 Hz, the inner loop draws lines at 20..90, startVal becomes 100 and "100Hz" is
		// labelled; the update then resets a to 1, so later decades draw 100..900, 1000..9000 and
		// so on, stopping once startVal reaches toHz.
		for (int a = fromHz / startVal; a * startVal < toHz; a = 1) {
			// линии сетки внутри декады
			for (; a < 10; a++) {
				float gradPosX = fromFreqToPixel(a * startVal);
				canvas.drawLine(gradPosX, topGridLinesOff, gradPosX, gradPosY,
						linesPaint);
			}
			startVal *= 10;
			// подпись начала следующей декады
			canvas.drawText(df.format(startVal) + "Hz", fromFreqToPixel(startVal),
					gradPosY + textPaint.getTextSize() + 1f, textPaint);
		}

		// Offset that vertically centres a label on its line: 12 / 2 - 2 = 4 px.
		float textOffsetY = (this.textPaint2.getTextSize())/ 2f - 2f;

		// One dashed line and label per gradY dB from minVal to maxVal; lines at y PAD_BOT or
		// above are skipped.
		for (long valY = minVal; valY <= maxVal; valY += gradY) {
			String s = df.format(valY) + "dB";
			int gradPosValY = (int) (canvHeight - (valY - minVal) / scaleY + PAD_TOP);

			if (gradPosValY > PAD_BOT) {

				canvas.drawLine(PAD_LEFT, gradPosValY, canvWidth-PAD_RIGHT, gradPosValY, linesPaint);
				canvas.drawText(s, PAD_LEFT - 4,
						gradPosValY + textOffsetY, textPaint2);
			}
		}
	}

	private void paintLinearWorkArea(Canvas canvas, float canvWidth,
			float canvHeight) {
		Log.d(TAG, "paintLinearWorkArea");

		// учитываем разрывание линий,
		// создаем начальный отступ от начала координат
		float topGridLinesOff = PAD_TOP;

		int toGradX = toHz;

		// вычисляем шаг сетки и проверуем на соответствие
		// красочным градация
		float gradSpaceX = (float) (scaleX * MIN_GRAD_SPACE);
		// Example: 10..22050 Hz over 398 px is about 55.4 Hz per px; times 80 gives about 4431,
		// which roundGrad turns into 4435.
		int gradX = roundGrad(gradSpaceX < 1f ? 1f : gradSpaceX);

		Log.d(TAG, "paintLinearWorkArea gradX");

		// получаем красивые пробелы между текстами по оси у
		float gradSpaceY = (float) (scaleY * MIN_GRAD_SPACE);
		int gradY = roundGrad(gradSpaceY < 1f ? 1f : gradSpaceY);

		Log.d(TAG, "paintLinearWorkArea gradY");
		
		// Выводим маштабируемое по х выведение границ
		for (int valX = fromHz; valX <= toGradX; valX += gradX) {

			// Пишем текст
			String s = df.format(valX) + "Hz";
			// Переводим значение A координаты valX в координату B
			float gradPosX = (int) ((valX - fromHz) / scaleX + PAD_LEFT);

			// дальше правой границы не рисуем
			if (!(gradPosX < canvWidth - PAD_RIGHT)) {
				break;
			}

			float gradPosY = canvHeight - PAD_BOT;

			canvas.drawLine(gradPosX, topGridLinesOff, gradPosX, gradPosY,
					linesPaint);
			canvas.drawText(s, gradPosX,
					gradPosY + textPaint.getTextSize() + 1f, textPaint);
		}
		
		Log.d(TAG, "paintLinearWorkArea paint gradX");

		float textOffsetY = this.textPaint2.getTextSize() / 2f - 2f;

		Log.d(TAG, "paintLinearWorkArea paint gradY textpaint");
		// Same dB grid as in the log layout.
		for (long valY = minVal; valY <= maxVal; valY += gradY) {
			Log.d(TAG, "paintLinearWorkArea paint cycle");
			String s = df.format(valY) + "dB";
			// переводим в единицу координат холста
			int gradPosY = (int) (canvHeight - (valY - minVal) / scaleY + PAD_TOP);
			Log.d(TAG, "paintLinearWorkArea paint minval");
			if (gradPosY > PAD_BOT) {

				canvas.drawLine(PAD_LEFT, gradPosY, canvWidth-PAD_RIGHT, gradPosY, linesPaint);
				canvas.drawText(s, PAD_LEFT - 4,
						gradPosY + textOffsetY, textPaint2);
			}
			Log.d(TAG, "paintLinearWorkArea paint canvas");
		}
		Log.d(TAG, "paintLinearWorkArea paint gradY");
	}

	// округляет шаг сетки до кратного 10, 5 или 2
	private int roundGrad(float grad) {
		// Only the last digit decides: 4437 becomes 4440, 4434 becomes 4435, 4432 stays 4432 and
		// 4430 stays 4430.
		int val = (int) grad;
		int rest = val % 10;
		if (rest == 0) {
			return val;
		}
		if (val == 1) {
			return 1;
		}
		if (rest < 10 && rest > 5) {
			return (int) Math.ceil(val / 10.0) * 10;
		}
		if (rest <= 5 && rest > 2) {
			return (int) Math.ceil(val / 5.0) * 5;
		}
		return (int) Math.ceil(val / 2.0) * 2;
	}

	/**
	 * Changes the mode, then replays the given arrays at once, with no device argument.
	 */
	public void setAccumType(AccumType accumType, double[] resetVals,
			double[] accumVals) {
		
		curAccumType = accumType;
		
		incomeVals(resetVals, accumVals, null);
	}

	public void incomeVals(double[] resetVals, double[] accumVals, Device device) {

		double[] resVals = null;
		
		Log.d(TAG, "Income vals");
		
		switch (curAccumType) {
		case RESET:
			// The frame is copied, so the stored window entry does not change if the caller reuses
			// its array; the array for the current mode must be non-null.
			resVals = new double[resetVals.length];
			copyArr(resetVals, resVals);
			break;
		case ACCUM:
			resVals = new double[accumVals.length];
			copyArr(accumVals, resVals);
			break;
		}
		
		processScaleHz(groupStep, curScaleType,
					resVals, false);
		
		// Repainting goes through the handler, so this method can run off the thread that owns the
		// view.
		invalidateHandler.sendEmptyMessage(0);
	}

	/**
	 * to must be at least as long as from.
	 */
	private void copyArr(double[] from, double[] to) {
		for (int i = 0; i < from.length; i++) {
			to[i] = from[i];
		}
	}

	public interface BackJoint {
		void onClick();

		void onUpdateScale();
	}

	/**
	 * Recomputes minVal, maxVal and the peak index from the new frame, then publishes drawVals and
	 * the scale under mainLock.
	 */
	private void processScaleHz(int groupStep, ScaleType scaleType,
			double amps[], boolean needCheckMax) {

		Log.d(TAG, "Process scale Hz");

		// Bounds start at the first entry; when it is -Integer.MAX_VALUE or lower, minVal keeps
		// its previous value.
		if ((int) amps[0] > -Integer.MAX_VALUE) {
			minVal = (int) amps[0];
		}

		maxVal = (int) amps[0];
		maxPoint = 0;
		
		// Filled apart and handed to onDraw under mainLock, so it never paints a half-filled array.
		double[] newDrawVals = drawVals;
		if (octaves == null) {
		
			// Keeps at most interpolation frames, dropping the oldest first.
			interArray.add(amps);
			if (interArray.size()>interpolation) interArray.removeFirst();
			
			newDrawVals = new double[interArray.get(0).length];
			
			for (int i = 0; i < interArray.get(0).length; i++) {
				// sum is an int, so each += truncates: frames 10.7 and 11.6 give 10, then 21, and
				// an average of 10.
				int sum=0;
				for (double[] amp : interArray) {
					sum +=amp[i];
				}
				newDrawVals[i] = (int)(sum/interArray.size());
	
				double thisVal = newDrawVals[i];
				
				// Only bins inside the drawn range move the bounds or the peak.
				if (i>=lowPoint && i<=toPoint) {
					
					if (thisVal > maxVal) {
						maxVal = (int) thisVal;
						int ampHz = (int) (mDevice.getFreqStep() * i);
						// maxVal rises even when freqLimit blocks maxPoint from moving to this
						// bin.
						if ((freqLimit == OptionsContainer.AUTO_AMPL)||(ampHz < freqLimit)) {
							maxPoint = i;
						}
					}
		
					//проверка минвал
					if ((thisVal < minVal) && (thisVal!=0) && (thisVal > -Integer.MAX_VALUE)) {
						minVal = (int) thisVal;
					}
				}
			}
		}
		
		if (octaves != null) {
			// RESET averages the recent octave lists; the else branch paints the held per-band
			// maxima without averaging.
			if (curAccumType == AccumType.RESET) {
				if (octaveValues.get(0) > -Integer.MAX_VALUE) {
					minVal = (int) (octaveValues.get(0).doubleValue());
				}
				
				maxVal = (int) (octaveValues.get(0).doubleValue());
	
				maxOctave = 0;
				
				interOctaveArray.add(octaveValues);
				if (interOctaveArray.size()>interpolation) interOctaveArray.removeFirst();
				
				octaveValuesDraw = new ArrayList<Double>();
				
				for (int i = 0; i < interOctaveArray.get(0).size(); i++) {
					double sum = 0f;
					for (ArrayList<Double> list : interOctaveArray) {
						sum += list.get(i).doubleValue();
					}
					double octaveVal = (sum/(double)interOctaveArray.size());
					
					octaveValuesDraw.add(octaveVal);
		
					if (octaveVal < minVal) {
						minVal = (int) octaveVal;
					}
		
					if (octaveVal > maxVal) {
						maxVal = (int) octaveVal;
						maxOctave = i;
					}
				}
			} else {
				if (octaveHoldValues.get(0) > -Integer.MAX_VALUE) {
					minVal = (int) (octaveHoldValues.get(0).doubleValue());
				}
				
				maxVal = (int) (octaveHoldValues.get(0).doubleValue());
	
				maxOctave = 0;
				
				octaveValuesDraw = new ArrayList<Double>();
				
				for (int i = 0; i < octaveHoldValues.size(); i++) {
					double octaveVal = octaveHoldValues.get(i);
					octaveValuesDraw.add(octaveVal);
		
					if (octaveVal < minVal) {
						minVal = (int) octaveVal;
					}
		
					if (octaveVal > maxVal) {
						maxVal = (int) octaveVal;
						maxOctave = i;
					}
				}
			}
		}
		
		//фикс по амплитуде
		if (amplFrom != OptionsContainer.AUTO_AMPL) minVal = amplFrom;
		// amplTo, like amplFrom just above, overrides the measured bound. In auto mode a maximum
		// at or below the minimum is lifted to minVal + 1, giving lenY of 1.
		if (amplTo != OptionsContainer.AUTO_AMPL) {
			maxVal = amplTo;
		} else {
			if (maxVal <= minVal) {
				maxVal = minVal+1;
			}
		}
		
		Log.d("maxPoint", Integer.toString(this.maxPoint));
		
        // Only these assignments are made under mainLock, the lock onDraw holds while painting.
        // The bounds above are written before it is taken.
        synchronized (mainLock) {
			// Refreshes lowPoint and toPoint for the next frame.
			calculateParams(1,  1);
			Log.d(TAG, "Calculated");
        	currentUnphaseAmps = amps;
        	drawVals = newDrawVals;
        	// Создаем масштаб
			this.curScaleType = scaleType;
			this.firstHz = fromHz;
			this.lastHz = toHz;
		}
        
        Log.d(TAG, "Synchro out");
	}

	/**
	 * Amplitude to decibels: 10 gives 20 dB, 1 gives 0 dB.
	 */
	private double fromValToDb(double val) {
		return 20.0 * Math.log10(val);
	}

	public int getToHz() {
		return toHz;
	}

	public int getFromHz() {
		return fromHz;
	}

	public int getGroupStep() {
		return groupStep;
	}

	@SuppressLint("HandlerLeak")
	private Handler invalidateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			invalidate();
		};
	};

	private final Object mainLock = new Object();
	
	/**
	 * Empties the windows and holds under the lock; with drawVals null the next paint shows only
	 * the grid, and setOctaveValues restarts its hold list.
	 */
	public void clear() {
		Log.d(TAG, "Clear");
		synchronized(mainLock) {
			drawVals = null;
			currentUnphaseAmps = new double[RealTimeAnalyzForm.FOURIE_CHUNK];
			interArray.clear();
			interOctaveArray.clear();
			octaveHoldValues = null;
		}
		invalidateHandler.sendEmptyMessage(0);
	}
	
	public void setModeType(Device.ModeType modeType) {
		this.modeType = modeType;
		initModeDefaults();
	}

	/**
	 * Sets the range only when it differs from the mode's value, e.g. SPL and BASSRIDE use 120 Hz
	 * and groupStep 1; calculateParams overwrites toHz on its next call.
	 */
	private void initModeDefaults() {
		if ((modeType==Device.ModeType.SPL) || (modeType==Device.ModeType.BASSRIDE)) {

			if (toHz != 120) {

				toHz = 120;
				lastHz = 122;
				groupStep = 1;
			}
		}else if (modeType==Device.ModeType.RTA){
			
			if (toHz != 22050) {

				toHz = 22050;
				lastHz = 22050;
				groupStep = 200;
			}
			
		}
		
	}

	/**
	 * Each band keeps the highest level seen since the hold list was created, e.g. holds 60, 70
	 * with new values 65, 68 become 65, 70. A band-count change starts a fresh list.
	 */
	public void setOctaveValues(ArrayList<Double> octaveValues) {
		this.octaveValues = octaveValues;
		
		if (octaveHoldValues == null) {
			octaveHoldValues = new ArrayList<Double>();
		} else if (octaveHoldValues.size()!=octaveValues.size()) {
			octaveHoldValues = new ArrayList<Double>();
		}
		
		for (int i = 0; i < octaveValues.size(); i++) {
			if (octaveHoldValues.size()<=i) octaveHoldValues.add(0.0);

			if (octaveHoldValues.get(i)<octaveValues.get(i)) {
				octaveHoldValues.set(i, octaveValues.get(i));
			}
		}
		
	}
}
