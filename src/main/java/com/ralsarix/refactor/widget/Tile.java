package com.ralsarix.refactor.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One cell of the Matrix: filled with its colour and, when isNumOut is set, labelled with its
 * value. The rect is the one Matrix lays out, read when drawn.
 */
public class Tile {

    public static boolean isNumOut = true;

    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect rect;
    private int value;

    public Tile(int col, int row) {
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(int value, int color) {
        this.value = value;
        // Matrix gives colours without an alpha byte.
        fillPaint.setColor(color | 0xFF000000);
        // Dark text on light cells, white on dark ones.
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        textPaint.setColor(luminance > 128 ? Color.BLACK : Color.WHITE);
    }

    public void setTileRect(Rect rect) {
        this.rect = rect;
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(rect, fillPaint);
        if (isNumOut) {
            textPaint.setTextSize(rect.height() / 3f);
            canvas.drawText(Integer.toString(value), rect.exactCenterX(),
                    rect.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
