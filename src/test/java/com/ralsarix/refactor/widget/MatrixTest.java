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

    @Test
    public void fillRotatesDataAndCutsBelowBaseValue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager.setBaseValue(context, "1200");
        Matrix matrix = new Matrix(context, null);
        matrix.ReCreateMatrix(3, 3);
        int[] data = new int[9];
        for (int i = 0; i < 9; i++)
            data[i] = 3600 + 100 * i; // shown as 1100 + 150 * i
        matrix.FillMatrix(data, false);

        Tile[][] tiles = field(matrix, "mTiles");
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 3; row++) {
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
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager.setBaseValue(context, "0");
        Matrix matrix = new Matrix(context, null);
        matrix.ReCreateMatrix(4, 2);
        int[] data = new int[8];
        for (int i = 0; i < 8; i++)
            data[i] = 3600 + 100 * i; // shown as 1100 + 150 * i
        matrix.FillMatrix(data, false);

        Tile[][] tiles = field(matrix, "mTiles");
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 2; y++)
                assertEquals("tile " + x + "," + y, 1100 + 150 * (x * 2 + 1 - y), (int) field(tiles[3 - x][y], "value"));
    }

    @Test
    public void matrixValueIsScaledAndClamped() {
        Matrix matrix = new Matrix(RuntimeEnvironment.getApplication(), null);
        assertEquals(1700, matrix.CalcMatrixValue(4000));
        assertEquals(0, matrix.CalcMatrixValue(2000));
        assertEquals(Matrix.VAL_MAX, matrix.CalcMatrixValue(7000));
    }
}
