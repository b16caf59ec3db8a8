/*
 * Draws an oscilloscope-style trace of integer samples in millivolts, with a dashed grid, time and
 * voltage labels and a THD readout. Producers call incomeVals. Under mainLock it reshapes the
 * incoming batch into vals according to curAccumType and recomputes the vertical range in
 * reinitInner. It then posts a message to invalidateHandler, so the repaint runs on the handler's
 * looper thread. onDraw reads vals under the same lock, and onSizeChanged sets valsStoreCount, the
 * number of samples that fit one per plot pixel.
 */
package com.ralsarix.refactor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class GraphView extends View {

	private static final String TAG = "--GRAPH--";
	private static final int PAD_LEFT = 40;
	private static final int PAD_RIGHT = 2;
	private static final int PAD_TOP = 8;
	private static final int PAD_BOT = 15;
	
	private final Object mainLock = new Object();
	private double thd;
	/**
	 * Samples in drawing order, oldest first, guarded by mainLock.
	 */
	private LinkedList<Integer> vals = new LinkedList<Integer>();
	
	/**
	 * Sample capacity, equal to the plot width in pixels once the view is laid out; it stays 1
	 * until onSizeChanged runs.
	 */
	private int valsStoreCount = 1;
	public int waveScale = 1;
	/**
	 * Vertical range in mV. It starts at ±1 and clear restores that; in auto mode reinitInner
	 * keeps it symmetric about zero.
	 */
	private int minVal = -1;
	private int maxVal = 1;

	public boolean isAuto = true;
	public int notAutoVal = 2000;
	
	
	private AccumType curAccumType = AccumType.SINGLE;
	
	/**
	 * Lets incomeVals and clear be called from any thread, because invalidate runs when the
	 * message is handled on the looper of the thread that created the view.
	 */
	private Handler invalidateHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				invalidate();
			}
		};

	public GraphView(Context context) {
		super(context);
		this.setClickable(true);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setClickable(true);
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setClickable(true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, a 480 px wide view keeps 480 − 40 − 2 = 438 samples.
		valsStoreCount = w - PAD_LEFT - PAD_RIGHT;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint linePaint = new Paint();
		linePaint.setColor(Color.GREEN);
		linePaint.setStyle(Style.FILL);
		
		Paint timesPaint = new Paint();
		timesPaint.setColor(Color.GREEN);
		timesPaint.setTextSize(12);
		timesPaint.setTextScaleX(0.75F);
		timesPaint.setAntiAlias(true);
		timesPaint.setStyle(Style.FILL);
		timesPaint.setTextAlign(Align.CENTER);
		
		Paint legendPaint = new Paint();
		legendPaint.setColor(Color.GREEN);
		legendPaint.setTextSize(12);
		legendPaint.setTextScaleX(0.75F);
		legendPaint.setAntiAlias(true);
		legendPaint.setStyle(Style.FILL);
		legendPaint.setTextAlign(Align.RIGHT);
		
		Paint gridPaint = new Paint();
		gridPaint.setColor(0xFF848284);
		gridPaint.setStyle(Style.FILL);
		gridPaint.setPathEffect(new DashPathEffect(new float[]{5f,5f}, 0));
		
		float h = getHeight();
		float w = getWidth();
		
		DecimalFormat fmt = new DecimalFormat("#0");
		
		float frameH = h-PAD_TOP-PAD_BOT;
		// Pixels per mV. With a symmetric range maxVal lands exactly on the top edge. With h = 300
		// the frame is 277 px, so for ±1000 mV sy = 0.1385 and 1000 mV sits 138.5 px (maxYLen)
		// above the zero line at originVal0 = 146.5.
		float sy = frameH / (maxVal - minVal);
		float maxYLen = frameH/2;
		float originVal0 = maxYLen + PAD_TOP;
		float originValHalf = maxYLen/2f;
		

		float frameW = w-PAD_LEFT-PAD_RIGHT;
		float graphW = frameW-20; // leaves 20 px free at the right edge
		// Five equal columns take six labels. Each label step is one fifth of FOURIE_CHUNK * 1000
		// / WORK_RATE ms, so the labelled span covers one chunk across graphW.
		float sx = graphW / 5;
		int vertsCount = 6;
		float vertStepMs = (RealTimeAnalyzForm.FOURIE_CHUNK * 1000 / RealTimeAnalyzForm.WORK_RATE) * sx / graphW;
		
		Log.i(TAG, "Graph: frameW="+frameW+" vertsCount="+vertsCount+" vertStepMs="+vertStepMs + " time = " + System.currentTimeMillis());
		float curMs = 0f;
		float curX = PAD_LEFT;
		for (int i=0;i<vertsCount;++i){
			// Skips the vertical line at i = 0, the left edge where the frame begins.
			if (i>0 && i<vertsCount)
				canvas.drawLine(curX, originVal0+maxYLen, curX, originVal0-maxYLen, gridPaint);
			canvas.drawText(fmt.format(curMs)+"ms", curX, originVal0+maxYLen+timesPaint.getTextSize()+1, timesPaint);
			curX += sx;
			curMs += vertStepMs;
		}
		
		// Dashed horizontal lines at zero, half range and full range on both sides.
		canvas.drawLine(PAD_LEFT, originVal0, w-PAD_RIGHT, originVal0, gridPaint);
		canvas.drawLine(PAD_LEFT, originVal0+originValHalf, w-PAD_RIGHT, originVal0+originValHalf, gridPaint);
		canvas.drawLine(PAD_LEFT, originVal0-originValHalf, w-PAD_RIGHT, originVal0-originValHalf, gridPaint);
		canvas.drawLine(PAD_LEFT, originVal0+maxYLen, w-PAD_RIGHT, originVal0+maxYLen, gridPaint);
		canvas.drawLine(PAD_LEFT, originVal0-maxYLen, w-PAD_RIGHT, originVal0-maxYLen, gridPaint);

		float shiftLegendY = originVal0 + (legendPaint.getTextSize()/2f - 2f);
		canvas.drawText("0mV", PAD_LEFT-4, shiftLegendY, legendPaint);
		canvas.drawText(maxVal+"mV", PAD_LEFT-4, shiftLegendY-maxYLen, legendPaint);
		// Integer division, so an odd maxVal such as 1001 is labelled 500mV.
		canvas.drawText((maxVal/2)+"mV", PAD_LEFT-4, shiftLegendY-originValHalf, legendPaint);
		canvas.drawText(minVal+"mV", PAD_LEFT-4, shiftLegendY+maxYLen, legendPaint);
		canvas.drawText((minVal/2)+"mV", PAD_LEFT-4, shiftLegendY+originValHalf, legendPaint);
		
		// vals is filled on other threads, under the same lock.
		synchronized (mainLock) {
			if (vals.size()>0)	{
				// Clips the trace to the plot frame so it cannot spill into the labels. Afterwards
				// the clip is replaced by the full view again, so the THD text is drawn unclipped.
				canvas.clipRect(new RectF(PAD_LEFT, PAD_TOP, w-PAD_RIGHT, h-PAD_BOT), Op.REPLACE);
				
				float[] pts = new float[4];
				pts[0] = PAD_LEFT -1;
				pts[1] = originVal0 + (-sy * vals.getFirst());
				
				// Stretches fewer samples than the capacity across the full width; for example,
				// 219 samples in 438 slots step 2 px each.
				float scaleX = (float)valsStoreCount / (float)vals.size();
				Log.i(TAG, "Graph scaleX="+scaleX+" valsStoreCount="+valsStoreCount+" w="+w+" vals="+vals.size());
				
				int curIdx = 1;
				
				float lastX = pts[0];
				float lastY = pts[1];
				
				for(int dl: vals){
					
					float x = PAD_LEFT -1 + Math.round(curIdx*scaleX);
					float y = originVal0 + (-sy * dl);
					// Consecutive points that land on the same pixel are not drawn again.
					if (lastX!=x || lastY!=y){
						canvas.drawLine(lastX, lastY, x, y, linePaint);
						lastX = x;
						lastY = y;
					}
					curIdx++;
				}
				canvas.clipRect(new RectF(0f, 0f, w, h), Op.REPLACE);
				Log.i(TAG, "graph end = " + System.currentTimeMillis());
			}
		}
		
		//THD text
		
		Paint thdPaint = new Paint();
		thdPaint.setColor(Color.WHITE);
		thdPaint.setTextSize(36);
		thdPaint.setAntiAlias(true);
		thdPaint.setStyle(Style.FILL);
		thdPaint.setTextAlign(Align.RIGHT);
		DecimalFormat thdFormat = new DecimalFormat("#0.0");
		String thdString = "THD>100%";
		// Below 100 the value is shown with one decimal; 100 or more shows the fixed overflow
		// text.
		thdString = thd < 100 ? ("THD="+thdFormat.format(thd)+"%") : thdString;
		canvas.drawText(thdString, w-PAD_RIGHT - 20, 45, thdPaint);
		
	}
	
	/**
	 * Only stores the value; it appears on the next redraw.
	 */
	public void setTHD(double thd){
		this.thd = thd;
	}
	
	public void incomeVals(List<Integer> valsCut){
		synchronized (mainLock) {
			switch (curAccumType) {
			// Sliding window: new samples are appended and the oldest dropped until at most
			// valsStoreCount remain.
			case REMOVE:                                               
				vals.addAll(valsCut);
				Log.i(TAG, "Graph REMOVE vals=" + vals.size() + " w=" + valsStoreCount);
				while (vals.size() > valsStoreCount){
					vals.removeFirst();
				}
				break;
			case RESET:
				vals.addAll(valsCut);
				Log.i(TAG, "Graph RESET vals=" + vals.size() + " w="
						+ valsStoreCount);
				// Once over capacity, valsStoreCount samples are dropped from the front. With 438
				// slots, 400 held plus 100 new leaves 62.
				if (vals.size() > valsStoreCount) {
					for (int i = 0; i < valsStoreCount; ++i){
						vals.removeFirst();
					}
				}
				break;
	
			case SINGLE:
				Log.i(TAG, "Graph SINGLE vals=" + valsCut.size() + " w="
						+ valsStoreCount);
				vals.clear();
				int cnt = 0;
				int idx = 0;
				
				int prevAssignedx = -1;
				// Input samples per pixel slot. Above 1 the batch is thinned by keeping the first
				// sample that maps to each new slot index. With 1000 samples and 438 slots deltaX
				// ≈ 2.283, so indexes 0, 3 and 5 fill slots 0, 1 and 2, while 1, 2 and 4 are
				// skipped.
				double deltaX = (double) valsCut.size() / (double) valsStoreCount;
				
				if (deltaX>1.0){
					for(int v: valsCut){
						int vx = (int)((double)idx/deltaX);
						if (cnt<valsStoreCount && vx>prevAssignedx){
							vals.add(v);
							++cnt;
							prevAssignedx = vx;
						}
						++idx;
					}
				}
				else{
					// When the batch fits, it is copied whole or shortened by waveScale.
					addValues(vals, valsCut);
				}
				break;
			} 
			reinitInner();
		}
		invalidateHandler.sendEmptyMessage(0);
	}
	
	private void addValues(List<Integer> doublesList, List<Integer> valsCut){
		// Copies only the first size / waveScale samples; for example, 400 samples with waveScale
		// 2 keep 200. waveScale must not be zero.
		for (int index = 0; index < valsCut.size() / waveScale; index++){
			doublesList.add(valsCut.get(index));
		}
	}
	
	/**
	 * Recomputes minVal and maxVal from vals or from notAutoVal; incomeVals calls it while holding
	 * mainLock.
	 */
	private void reinitInner(){
		if (isAuto){
			minVal = Integer.MAX_VALUE;
			maxVal = Integer.MIN_VALUE;
		
			for(double val: vals){
				minVal = val<minVal ? (int)val : minVal;
				maxVal = val>maxVal ? (int)val : maxVal;
			}
			// Both sentinels untouched means vals was empty, so the fixed range is used.
			if (minVal==Integer.MAX_VALUE && maxVal==Integer.MIN_VALUE){
				minVal = -Math.abs(this.notAutoVal);
				maxVal = Math.abs(this.notAutoVal);
			}
			else{
				// Widens the range by 1 mV on each side, then mirrors the larger magnitude.
				// Samples in [-300, 500] give [-301, 501] and then [-501, 501].
				minVal--;
				maxVal++;
				if (-minVal>maxVal){
					maxVal=-minVal;
				}
				if (-maxVal<minVal){
					minVal=-maxVal;
				}
			}
		}
		else{
			// Fixed scale, for example ±2000 mV for notAutoVal 2000, whatever the sign of
			// notAutoVal.
			minVal = -Math.abs(this.notAutoVal);
			maxVal = Math.abs(this.notAutoVal);
		}
	}
	
	/**
	 * Applies changes to isAuto or notAutoVal and posts a redraw.
	 */
	public void reinit(){
		reinitInner();
		invalidateHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Empties the trace and restores the initial ±1 mV range.
	 */
	public void clear(){
		synchronized (mainLock) {
			this.vals.clear();
			minVal = -1;
			maxVal = 1;
		}
		
		invalidateHandler.sendEmptyMessage(0);
	}
	
	private enum AccumType{
		REMOVE,
		RESET,
		SINGLE;
	}
	
}
