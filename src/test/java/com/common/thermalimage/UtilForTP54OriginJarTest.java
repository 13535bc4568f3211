/*
 * Tests the static frame repairs and smoothing of UtilForTP54_origin_jar on 64 x 80 frames whose
 * values rise by one per column, so each repaired cell can be checked against the value its column
 * should hold.
 */
package com.common.thermalimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilForTP54OriginJarTest {
    /** A frame of 0.1 K samples rising by one per column, 3000 to 3079. */
    private static int[] frame() {
        int[] samples = new int[5120];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 3000 + i % 80;
        }
        return samples;
    }

    @Test
    public void medianFiltRepairsDeadOutOfRangeAndOutlyingSamples() {
        int[] samples = frame();
        // A dead reading, a value far above the frame and a smaller outlier, each in a different
        // row and column.
        samples[10 * 80 + 10] = 61166;
        samples[20 * 80 + 30] = 4000;
        samples[40 * 80 + 40] = 3100;

        int[] repaired = UtilForTP54_origin_jar.median_filt(samples);

        // median_filt works in place and returns the same array.
        assertSame(samples, repaired);
        // Each repaired cell gets its column's value; column 10, for example, gives 3000 + 10 =
        // 3010.
        assertEquals(3010, repaired[10 * 80 + 10]);
        assertEquals(3030, repaired[20 * 80 + 30]);
        assertEquals(3040, repaired[40 * 80 + 40]);
        // the border is filled from its inner neighbours, which here keeps its values
        assertEquals(3005, repaired[5]);
        // Cell 0 becomes 3001, not its own 3000: the corner takes the value of its inner neighbour
        // at row 1, column 1.
        assertEquals(3001, repaired[0]);
    }

    @Test
    public void floatFormsRepairADeadCell() {
        float[] cells = new float[5120];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 20 + i % 80;
        }
        cells[80 + 20] = 61166f;

        UtilForTP54_origin_jar.markDeadPixs2(0, cells);
        float[] repaired = UtilForTP54_origin_jar.interpolateDeadPixs2(cells);

        // Row 1, column 20 should hold 20 + 20 = 40, the mean of its row neighbours 39 and 41.
        assertEquals(40f, repaired[80 + 20], 0f);
        assertEquals(39f, repaired[80 + 19], 0f);
    }

    @Test
    public void gaussianSmoothsASpikeAndKeepsTheOuterTwoRowsAndColumns() {
        float[][] grid = new float[64][80];
        for (float[] row : grid) {
            java.util.Arrays.fill(row, 20f);
        }
        grid[30][40] = 30f;
        grid[1][5] = 25f;
        grid[62][78] = 25f;

        float[][] smoothed = UtilForTP54_origin_jar.gaussian(grid, 5);

        assertTrue(smoothed[30][40] > 20f && smoothed[30][40] < 25f);
        assertTrue(smoothed[30][41] > 20f);
        // a true convolution: the spike spreads the same way in every direction
        assertEquals(smoothed[30][39], smoothed[30][41], 1e-4f);
        assertEquals(smoothed[29][40], smoothed[31][40], 1e-4f);
        // Cells in rows 0, 1, 62 and 63 or columns 0, 1, 78 and 79 are expected untouched, as
        // these two show.
        assertEquals(25f, smoothed[1][5], 0f);
        assertEquals(25f, smoothed[62][78], 0f);
        assertEquals(20f, smoothed[0][0], 0f);
        assertEquals(20f, smoothed[63][79], 0f);
    }
}
