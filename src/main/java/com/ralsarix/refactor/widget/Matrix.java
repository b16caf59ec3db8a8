/*
 * Renders a grid of cols × rows square tiles colored by value, optionally overlaid with a
 * translucent DEMO label. FillMatrix and setOneValue turn raw readings into tile values, cut off
 * below the base value read through SettingsManager. They pick a color for each tile with
 * GenerateColor and call invalidate. onDraw sizes the squares to fit, centers the grid and hands
 * each Tile its rectangle. FillMatrix rejects data whose length is not cols * rows, so the grid is
 * resized first with ReCreateMatrix.
 */
package com.ralsarix.refactor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralsarix.refactor.util.SettingsManager;

public class Matrix extends View {
    private static final String TAG = "Matrix";
    private int cols = 1;
    private int x0 = 0;
    private int y0 = 0;
    private int rows = 1;
    private int squareSize = 0;
    private boolean flipped = false;
    private ColorMode colorMode = ColorMode.Color;

    private Rect rect;

    private Paint demoPaint = new Paint();
    private Paint linePaint = new Paint();
    /**
     * Scaling used by CalcMatrixValue: value = raw * coeff − offset, clamped to [0, VAL_MAX]. The
     * _33 pair applies in demo mode and the _88 pair otherwise.
     */
    public static final int VAL_OFFSET_88 = 4300;
    public static final float VAL_COEFF_88 = 1.5f;
    public static final int VAL_OFFSET_33 = 4300;
    public static final float VAL_COEFF_33 = 1.5f;
    public static final int VAL_MAX = 5500;
    private static final String DEMO_STRING = "DEMO";

    private boolean m_isDemo;

    /**
     * Indexed [column][row] and rebuilt whenever the grid size changes.
     */
    private Tile[][] mTiles;

    public Matrix(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTiles = new Tile[cols][rows];

        buildTiles();

        rect = new Rect();

        demoPaint.setColor(0x80F08080);
        demoPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(1f);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Replaces every tile, so earlier values are lost. cols and rows must be positive because
     * onDraw and onMeasure divide by them.
     */
    public void ReCreateMatrix(int cols, int rows){
        this.cols = cols;
        this.rows = rows;
        mTiles = new Tile[cols][rows];
        buildTiles();
        invalidate();
    }

    private void buildTiles() {
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                mTiles[i][j] = new Tile(i, j);
            }
        }
    }

    /**
     * Fills the tiles from the raw data; source indexes are remapped
     * because the data is rotated relative to the tile grid.
     * @param data raw values, cols * rows of them
     */
    public void FillMatrix(int[] data, boolean isDemo) {
        m_isDemo = isDemo;
        if (data.length != cols * rows) {
            Log.e(TAG, "Fill Matrix wrong data size: " + data.length + "  need: " + cols*rows);
            return;
        }
        // Integer.parseInt throws NumberFormatException if the stored setting is not a whole
        // number.
        final String baseValueStr = SettingsManager.getBaseValue(getContext());
        final int baseValue = Integer.parseInt(baseValueStr);
        for (int id = 0, y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++, id++) {
                // Maps the loop position to the data position: data is read column by column with
                // rows reversed. For 3 cols and 2 rows, ids 0..5 read data[1], data[3], data[5],
                // data[0], data[2] and data[4].
                int index = (id % cols) * rows + (rows - 1) - id / cols;
                int tileValue = data[index];
                tileValue = CalcMatrixValue(tileValue);
                // Values below the configured base become 0, which GenerateColor draws as the
                // coldest color.
                if (tileValue < baseValue)
                    tileValue = 0;
                // Columns are filled right to left.
                mTiles[cols - x - 1][y].setValue(tileValue,
                        GenerateColor(tileValue));
            }
        }

        invalidate();
    }

    /**
     * Sets the value of the first tile.
     * @param value value for the tile.
     */
    public void setOneValue(int value) {
        m_isDemo = false;
        final String baseValueStr = SettingsManager.getBaseValue(getContext());
        final int baseValue = Integer.parseInt(baseValueStr);
        // Unlike FillMatrix, this path does not pass the value through CalcMatrixValue.
        final int tileValue = value < baseValue ? 0 : value;    
        mTiles[0][0].setValue(tileValue,
                GenerateColor(tileValue));
        
        invalidate();
    }
    
    public int CalcMatrixValue(int rawVal) {
        // For example, raw 4000 gives 4000 * 1.5 − 4300 = 1700, raw 2000 gives 0 and raw 7000 is
        // capped at 5500.
        return (int) Math.min(VAL_MAX,
                Math.round(Math.max(rawVal * GetValCoeff()
                        - GetOffsetCoeff(), 0)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The largest square that fits both directions; for example, 400×600 px with 8×8 tiles
        // gives min(50, 75) = 50.
        squareSize = Math.min(getSquareSizeWidth(w), getSquareSizeHeight(h));
        computeOrigins(w, h);

        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                int x = getXCoord(i);
                int y = getYCoord(j);

                // The same Rect instance is passed to every tile and then repositioned for it.
                mTiles[i][j].setTileRect(rect);
                rect.left = x;
                rect.top = y;
                rect.right = rect.left + squareSize;
                rect.bottom = rect.top + squareSize;

                mTiles[i][j].draw(canvas);
                canvas.drawRect(rect, linePaint);
            }
        }

        if (m_isDemo) {
            // The text height is one fifth of the view height; the text is centered horizontally
            // and drawn slightly below the middle.
            demoPaint.setTextSize(h / 5);
            final float len = demoPaint.measureText(DEMO_STRING);
            canvas.drawText(DEMO_STRING, (w - len) / 2, h * 4 / 7, demoPaint);
        }
    }



    /**
     * Возвращает количество пикселей по ширине для всех плиток
     * при заданном размере одной плитки
     * 
     * @param num
     *            размер плитки в пикселях
     * @return кол-во пикселей
     */
    protected int getWidth(int num) {
        return num * cols;
    }

    /**
     * Возвращает количество пикселей по высоте для всех плиток
     * при заданном размере одной плитки
     * 
     * @param num
     *            размер плитки в пикселях
     * @return кол-во пикселей
     */
    protected int getHeight(int num) {
        return num * rows;
    }

    private int getSquareSizeWidth(int w) {
        return w / cols;
    }

    private int getSquareSizeHeight(int h) {
        return h / rows;
    }

    private int getXCoord(int i) {
        int index = flipped ? cols - 1 - i : i;
        return x0 + index * squareSize;
    }

    private int getYCoord(int j) {
        // Unless flipped, row 0 is drawn at the bottom.
        int index = !flipped ? rows - 1 - j : j;
        return y0 + index * squareSize;
    }

    /**
     * Pixels left over from the integer squareSize are split into equal margins; for example,
     * width 405 with 8 × 50 px tiles gives x0 = 2.
     */
    private void computeOrigins(int w, int h) {
        // Center the matrix.
        x0 = (w - cols * squareSize) / 2;
        y0 = (h - squareSize * rows) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int size = Math.min(getSquareSizeWidth(w), getSquareSizeHeight(h));
        // In portrait the height shrinks to whole rows, at most getMaxHeightPercentage percent of
        // the measured height; otherwise the width shrinks to whole columns, at most 65%. For
        // 400×600 and 8×8 tiles the height becomes min(8 * 50, 450) = 400.
        if (h > w) {
            int percentage = getMaxHeightPercentage();
            h = Math.min(getHeight(size), h * percentage / 100);
        } else {
            w = Math.min(getWidth(size), w * 65 / 100);
        }
        setMeasuredDimension(w, h);
    }

    protected int getMaxHeightPercentage() {
        return 75;
    }

    /**
     * Clamps the value to [1100, 1900] and maps it inversely onto the range: 1100 or less gives
     * res = range (coldest), and 1900 or more gives 0.
     */
    private int GenerateColor(int tempValue) {
        final int LIGHT = 1900;
        final int DARK = 1100;
        int tempVal = tempValue;
        if (tempVal < DARK)
            tempVal = DARK;
        if (tempVal > LIGHT)
            tempVal = LIGHT;
        tempVal -= DARK;

        final int MAX = (LIGHT - DARK);
        int range;
        if (colorMode == ColorMode.Color) {
            range = MAX;
        } else {
            range = 255;
        }
        int res = range - (tempVal * range) / MAX;
        // Gray puts the same byte in all three channels; for example, value 1500 gives 255 − 400 *
        // 255 / 800 = 128, that is 0x808080.
        if (colorMode == ColorMode.BlackWhite) {
            return res | (res << 16 | res << 8);
        } else {
            // Passing 1.5 × range as the maximum limits hue to sectors 0..4 of 6. In Color mode
            // value 1900 gives res 0 (red), 1500 gives res 400, hue 2 (green), and 1100 gives res
            // 800, hue 4 (blue).
            return Rainbow(range * 3 / 2, res);
        }
    }

    /**
     * Full-saturation, full-value HSV to RGB: tempHSV / maxHSV scaled to 0..6 picks sector i, and
     * the fraction f ramps the rising or falling channel.
     */
    private int Rainbow(int maxHSV, int tempHSV) {
        int red = 0;
        int green = 0;
        int blue = 0;
        final double MAXHSV = 6;
        double hue = (double) tempHSV / (double) maxHSV * MAXHSV;
        int i = (int) hue;
        double f = hue - i;
        double q = 1 - f;
        double t = f;
        double r = 0, g = 0, b = 0;
        switch (i % 6) {
        case 0:
            r = 1;
            g = t;
            b = 0;
            break;
        case 1:
            r = q;
            g = 1;
            b = 0;
            break;
        case 2:
            r = 0;
            g = 1;
            b = t;
            break;
        case 3:
            r = 0;
            g = q;
            b = 1;
            break;
        case 4:
            r = t;
            g = 0;
            b = 1;
            break;
        case 5:
            r = 1;
            g = 0;
            b = q;
            break;
        }
        // Channel r goes into bits 16..23, g into bits 8..15 and b into bits 0..7. The top byte
        // stays 0.
        red = ((int) (r * 255)) << 16;
        green = ((int) (g * 255)) << 8;
        blue = (int) (b * 255);
        return red | green | blue;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
        invalidate();
    }

    /**
     * Demo and normal scaling differ only in which constant pair is read.
     */
    private double GetValCoeff() {
        return m_isDemo ? VAL_COEFF_33 : VAL_COEFF_88;
    }
    
    public int GetOffsetCoeff() {
        return m_isDemo ? VAL_OFFSET_33 : VAL_OFFSET_88;
    }
}
