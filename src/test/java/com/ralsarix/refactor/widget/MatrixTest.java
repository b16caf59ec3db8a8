/*
 * Checks how Matrix turns readings into tile values: CalcMatrixValue maps 3600 to 1100 and adds
 * 150 for every 100, clamped to 0 and VAL_MAX. A shown value below the base-value setting becomes
 * 0.
 */
package com.ralsarix.refactor.widget;

import android.content.Context;

import com.ralsarix.refactor.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ralsarix.TestSupport.field;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {

    /** A cols x rows matrix filled with 3600 + 100 * i at data index i, shown as 1100 + 150 * i. */
    private static Matrix filled(int cols, int rows, String baseValue) {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager.setBaseValue(context, baseValue);
        Matrix matrix = new Matrix(context, null);
        matrix.ReCreateMatrix(cols, rows);
        int[] data = new int[cols * rows];
        for (int i = 0; i < data.length; i++)
            data[i] = 3600 + 100 * i;
        matrix.FillMatrix(data, false);
        return matrix;
    }

    @Test
    public void fillRotatesDataAndCutsBelowBaseValue() throws Exception {
        Matrix matrix = filled(3, 3, "1200");

        Tile[][] tiles = field(matrix, "mTiles");
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 3; row++) {
                // Data is laid in reverse: [0][0] holds index 8, so 1100 + 1200 = 2300, and [2][2]
                // holds index 0, whose 1100 is below base 1200 and shows 0.
                int i = 8 - (col * 3 + row);
                int expected = i == 0 ? 0 : 1100 + 150 * i;
                assertEquals("tile " + col + "," + row, expected, (int) field(tiles[col][row], "value"));
            }

        // data of another size leaves the tiles as they were
        matrix.FillMatrix(new int[4], false);
        assertEquals(1100 + 150 * 8, (int) field(tiles[0][0], "value"));
    }

    @Test
    public void nonSquareGridTakesEachValueOnce() throws Exception {
        Matrix matrix = filled(4, 2, "0");

        Tile[][] tiles = field(matrix, "mTiles");
        // Column 3 - x holds index 2x + 1 above 2x: tiles[3][0] = 1250, tiles[3][1] = 1100 and
        // tiles[0][0] = 2150 (index 7), so each value lands once; base 0 cuts none.
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 2; y++)
                assertEquals("tile " + x + "," + y, 1100 + 150 * (x * 2 + 1 - y), (int) field(tiles[3 - x][y], "value"));
    }

    @Test
    public void matrixValueIsScaledAndClamped() {
        Matrix matrix = new Matrix(RuntimeEnvironment.getApplication(), null);
        // 4000 is 400 above 3600, giving 1100 + 600 = 1700; 2000 would give -1300 and clamps to 0;
        // 7000 comes back as VAL_MAX.
        assertEquals(1700, matrix.CalcMatrixValue(4000));
        assertEquals(0, matrix.CalcMatrixValue(2000));
        assertEquals(Matrix.VAL_MAX, matrix.CalcMatrixValue(7000));
    }
}
