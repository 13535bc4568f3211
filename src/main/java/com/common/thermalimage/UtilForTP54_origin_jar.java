/*
 * Cleans a 64-row by 80-column thermal frame held as a flat row-major array: pixels carrying the
 * dead marker are listed, each one's usable neighbours are recorded as a bit mask, and the pixel
 * is replaced by the mean of those neighbours. The static DeadPixAdr, DeadPixMask and NrOfDefPix
 * are shared state, so a mark call must run before the matching interpolate call. median_filt
 * chains range marking, interpolation, spike median filtering and border interpolation. The float
 * variants use the same shared state, and gaussian separately smooths a 2-D grid with a 5x5
 * kernel.
 */
package com.common.thermalimage;

public class UtilForTP54_origin_jar {
    /**
     * Linear indices of the defect pixels; only the first NrOfDefPix entries are valid, and comp
     * replaces the whole array with a border list.
     */
    static int[] DeadPixAdr;
    /**
     * Parallel to DeadPixAdr: entry k holds the neighbour mask for pixel DeadPixAdr[k].
     */
    static int[] DeadPixMask;
    static int NrOfDefPix;
    static int Pixel;
    static int RUN_DEAD_PIN;
    static int SPALTE;

    static {
        // 80 columns and 5120 pixels give 64 rows; the list capacity equals the pixel count, so
        // every pixel could be listed.
        SPALTE = 80;
        Pixel = 5120;
        RUN_DEAD_PIN = Pixel;
        DeadPixAdr = new int[RUN_DEAD_PIN];
        DeadPixMask = new int[RUN_DEAD_PIN];
        NrOfDefPix = 0;
    }

    // Collects pixels carrying the dead marker (61166) and builds for each one a bit mask
    // of its usable 8 neighbours (bit 0 = upper left ... bit 7 = lower right).
    public static void markDeadPixs(int flag, int[] temData) {
        int j = 0;
        int i;
        // A flag of 0 rescans the frame and rebuilds the list; any other flag reuses the list left
        // by an earlier call or by comp, and only rewrites those pixels to 65535.
        if (flag == 0) {
            for (i = 0; i < Pixel; i++) {
                if (temData[i] == 61166) {
                    // The 65535 fill matters because the mask step treats any 65535 neighbour as
                    // unusable, so adjacent dead pixels never feed each other.
                    temData[i] = 65535;
                    DeadPixAdr[j++] = i;
                }
            }
            NrOfDefPix = j;
        } else {
            for (i = 0; i < NrOfDefPix; i++) {
                temData[DeadPixAdr[i]] = 65535;
            }
        }
        for (int k = 0; k < NrOfDefPix; k++) {
            // Row and column come from the linear index, e.g. 165 gives row 2, column 5.
            i = DeadPixAdr[k] / SPALTE;
            j = DeadPixAdr[k] % SPALTE;
            byte mask = 0;
            // dmask walks bits 0 to 7 over the eight neighbours; at the centre it is shifted right
            // and then back left at loop end, so the centre uses no bit of its own. It is tested
            // with bit 3's value, but it already holds 65535, so it sets nothing.
            byte dmask = 1;
            for (int di = -1; di < 2; di++) {
                int ii = i + di;
                int dj = -1;
                while (dj < 2) {
                    if (di == 0 && dj == 0) {
                        dmask = (byte) (dmask >> 1);
                    }
                    // Off-grid neighbours never set a bit, which keeps the interpolation indices
                    // inside the array for border pixels.
                    if (ii >= 0 && ii <= 63) {
                        int jj = j + dj;
                        if (jj >= 0 && jj <= 79 && temData[(ii * SPALTE) + jj] != 65535) {
                            // When bit 7 is set, the byte turns negative and is stored
                            // sign-extended. Shifts by k below 8 still read the right bits.
                            mask = (byte) (mask | dmask);
                        }
                    }
                    dj++;
                    dmask = (byte) (dmask << 1);
                }
            }
            DeadPixMask[k] = mask;
        }
    }

    /**
     * Sums only the neighbours whose mask bit is set and takes the integer mean, which truncates,
     * e.g. 3000, 3001 and 3003 give 9004 / 3 = 3001. The masks exclude dead neighbours, so
     * in-place writes do not change later results. A pixel with no usable neighbour keeps 65535.
     */
    public static void interpolateDeadPixs(int[] temData) {
        if (NrOfDefPix != 0) {
            for (int i = 0; i < NrOfDefPix; i++) {
                int addr = DeadPixAdr[i];
                int pixsum = 0;
                int mask = 0;
                for (int k = 0; k < 8; k++) {
                    if ((DeadPixMask[i] >> k & 1) == 1) {
                        switch (k) {
                            case 0:
                                pixsum += temData[(addr - SPALTE) - 1];
                                mask++;
                                break;
                            case 1:
                                pixsum += temData[addr - SPALTE];
                                mask++;
                                break;
                            case 2:
                                pixsum += temData[(addr - SPALTE) + 1];
                                mask++;
                                break;
                            case 3:
                                pixsum += temData[addr - 1];
                                mask++;
                                break;
                            case 4:
                                pixsum += temData[addr + 1];
                                mask++;
                                break;
                            case 5:
                                pixsum += temData[(addr + SPALTE) - 1];
                                mask++;
                                break;
                            case 6:
                                pixsum += temData[addr + SPALTE];
                                mask++;
                                break;
                            case 7:
                                pixsum += temData[(addr + SPALTE) + 1];
                                mask++;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (mask != 0) {
                    temData[addr] = pixsum / mask;
                }
            }
        }
    }

    /**
     * Float twin of markDeadPixs, sharing the same static list and masks. It compares exactly
     * against 61166.0f and returns the same array it was given.
     */
    public static float[] markDeadPixs2(int flag, float[] temData) {
        int j = 0;
        int i;
        if (flag == 0) {
            for (i = 0; i < Pixel; i++) {
                if (temData[i] == 61166.0f) {
                    temData[i] = 65535.0f;
                    DeadPixAdr[j++] = i;
                }
            }
            NrOfDefPix = j;
        } else {
            for (i = 0; i < NrOfDefPix; i++) {
                temData[DeadPixAdr[i]] = 65535.0f;
            }
        }
        for (int k = 0; k < NrOfDefPix; k++) {
            i = DeadPixAdr[k] / SPALTE;
            j = DeadPixAdr[k] % SPALTE;
            byte mask = 0;
            byte dmask = 1;
            for (int di = -1; di < 2; di++) {
                int ii = i + di;
                int dj = -1;
                while (dj < 2) {
                    if (di == 0 && dj == 0) {
                        dmask = (byte) (dmask >> 1);
                    }
                    if (ii >= 0 && ii <= 63) {
                        int jj = j + dj;
                        if (jj >= 0 && jj <= 79 && temData[(ii * SPALTE) + jj] != 65535.0f) {
                            mask = (byte) (mask | dmask);
                        }
                    }
                    dj++;
                    dmask = (byte) (dmask << 1);
                }
            }
            DeadPixMask[k] = mask;
        }
        return temData;
    }

    /**
     * Float twin of interpolateDeadPixs; the mean is not truncated, so 3000, 3001 and 3003 give
     * about 3001.33.
     */
    public static float[] interpolateDeadPixs2(float[] temData) {
        if (NrOfDefPix == 0) {
            return temData;
        }
        for (int i = 0; i < NrOfDefPix; i++) {
            int addr = DeadPixAdr[i];
            float pixsum = 0;
            int mask = 0;
            for (int k = 0; k < 8; k++) {
                if ((DeadPixMask[i] >> k & 1) == 1) {
                    switch (k) {
                        case 0:
                            pixsum += temData[(addr - SPALTE) - 1];
                            mask++;
                            break;
                        case 1:
                            pixsum += temData[addr - SPALTE];
                            mask++;
                            break;
                        case 2:
                            pixsum += temData[(addr - SPALTE) + 1];
                            mask++;
                            break;
                        case 3:
                            pixsum += temData[addr - 1];
                            mask++;
                            break;
                        case 4:
                            pixsum += temData[addr + 1];
                            mask++;
                            break;
                        case 5:
                            pixsum += temData[(addr + SPALTE) - 1];
                            mask++;
                            break;
                        case 6:
                            pixsum += temData[addr + SPALTE];
                            mask++;
                            break;
                        case 7:
                            pixsum += temData[(addr + SPALTE) + 1];
                            mask++;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (mask != 0) {
                temData[addr] = pixsum / mask;
            }
        }
        return temData;
    }

    /**
     * Sorts the first len entries ascending in place; with len of 1 or less it does nothing.
     */
    public static void bubbleSort(int[] arr, int len) {
        for (int i = 0; i < len - 1; i++) {
            for (int j = 0; j < (len - 1) - i; j++) {
                if (arr[j] > arr[j + 1]) {
                    int temp = arr[j];
                    arr[j] = arr[j + 1];
                    arr[j + 1] = temp;
                }
            }
        }
    }

    static int NDELTA = 12;
    /**
     * Holds the array last passed to median_filt, which is the caller's own array, not a copy.
     */
    static int[] input;

    // Replaces inner pixels that differ strongly from at least 4 neighbours by the 3x3 median,
    // then registers the image border as pixels to be interpolated.
    public static void comp(int[] temData) {
        int i;
        int c = 0;
        // Delta is reused: first for eight neighbour differences, then for the nine values of the
        // 3x3 window.
        int[] Delta = new int[NDELTA];
        // A fresh list drops the one built by markDeadPixs, but DeadPixMask is not rebuilt here,
        // so markDeadPixs must run with a nonzero flag before interpolating.
        DeadPixAdr = new int[RUN_DEAD_PIN];
        int iDead = 0;
        // Border pixels are skipped, so all eight neighbours exist.
        for (i = 1; i < 63; i++) {
            for (int j = 1; j < 79; j++) {
                int t = temData[(i * SPALTE) + j];
                Delta[0] = t - temData[((i - 1) * SPALTE) + (j - 1)];
                Delta[1] = t - temData[((i - 1) * SPALTE) + j];
                Delta[2] = t - temData[((i - 1) * SPALTE) + (j + 1)];
                Delta[3] = t - temData[(i * SPALTE) + (j - 1)];
                Delta[4] = t - temData[(i * SPALTE) + (j + 1)];
                Delta[5] = t - temData[((i + 1) * SPALTE) + (j - 1)];
                Delta[6] = t - temData[((i + 1) * SPALTE) + j];
                Delta[7] = t - temData[((i + 1) * SPALTE) + (j + 1)];
                c = 0;
                for (int k = 0; k < 8; k++) {
                    // A negative difference, e.g. -20, has bit 15 set and is negated to 20, so the
                    // count below uses its magnitude.
                    if ((Delta[k] & 32768) == 32768) {
                        Delta[k] = (~Delta[k]) + 1;
                    }
                    if (Delta[k] > 12) {
                        c++;
                    }
                }
                // A pixel that differs by more than 12 from at least four neighbours takes the
                // middle of the nine sorted window values. The write is in place, so later windows
                // read pixels already filtered above and to the left.
                if (c >= 4) {
                    Delta[0] = temData[((i - 1) * SPALTE) + (j - 1)];
                    Delta[1] = temData[((i - 1) * SPALTE) + j];
                    Delta[2] = temData[((i - 1) * SPALTE) + (j + 1)];
                    Delta[3] = temData[(i * SPALTE) + (j - 1)];
                    Delta[4] = temData[(i * SPALTE) + j];
                    Delta[5] = temData[(i * SPALTE) + (j + 1)];
                    Delta[6] = temData[((i + 1) * SPALTE) + (j - 1)];
                    Delta[7] = temData[((i + 1) * SPALTE) + j];
                    Delta[8] = temData[((i + 1) * SPALTE) + (j + 1)];
                    bubbleSort(Delta, 9);
                    temData[(i * SPALTE) + j] = Delta[4];
                }
            }
        }
        iDead = 0;
        i = 0;
        // Lists rows 0 and 63, columns 0 to 78: i takes 0, then 63, then 126 ends the loop.
        while (i < 64) {
            for (int j = 0; j < 79; j++) {
                DeadPixAdr[iDead++] = (i * SPALTE) + j;
            }
            i += 63;
        }
        int j = 0;
        // Lists columns 0 and 79 for rows 1 to 62, giving 2*79 + 2*62 = 282 entries in all.
        while (j < SPALTE) {
            for (i = 1; i < 63; i++) {
                DeadPixAdr[iDead++] = (i * SPALTE) + j;
            }
            j += 79;
        }
        NrOfDefPix = iDead;
    }

    public static int[] median_filt(int[] temptInput) {
        input = temptInput;
        for (int i = 0; i < Pixel; i++) {
            // Any value outside 2781..3181 gets the dead marker, so the first interpolation
            // replaces it.
            if (input[i] > 3181 || input[i] < 2781) {
                input[i] = 61166;
            }
        }
        // The first mark and interpolate pass removes out-of-range pixels. comp then
        // median-filters spikes and lists the border. The second pass sets the border to 65535 and
        // rebuilds the masks, so each border pixel becomes the mean of its inner neighbours.
        markDeadPixs(0, input);
        interpolateDeadPixs(input);
        comp(input);
        markDeadPixs(1, input);
        interpolateDeadPixs(input);
        return input;
    }

    // 5x5 Gaussian kernel, row by row
    private static double[] gausfilter = new double[]{0.00048090932379052d, 0.00501119022791861d, 0.0109454457589711d, 0.00501119022791861d, 0.00048090932379052d, 0.00501119022791861d, 0.0522178012737501d, 0.114054163881134d, 0.0522178012737501d, 0.00501119022791861d, 0.0109454457589711d, 0.114054163881134d, 0.249117197226069d, 0.114054163881134d, 0.0109454457589711d, 0.00501119022791861d, 0.0522178012737501d, 0.114054163881134d, 0.0522178012737501d, 0.00501119022791861d, 0.00048090932379052d, 0.00501119022791861d, 0.0109454457589711d, 0.00501119022791861d, 0.00048090932379052d};

    public static float[][] gaussian(float[][] pstr, int size) {
        int k = 0;
        int j = 0;
        // The kernel has 25 weights, so the sum fits a size of 5: m is 2 and k runs from 0 to 24.
        int m = size >> 1;
        int tempAlength = 32;
        int tempBlength = 32;
        // An outer length of 32 is read as a 32x32 grid; any other length is read as 64x80.
        if (pstr.length != 32) {
            tempAlength = 64;
            tempBlength = 80;
        }
        float[][] temp = new float[tempAlength][tempBlength];
        for (int a = 0; a < tempAlength; a++) {
            for (int b = 0; b < tempBlength; b++) {
                temp[a][b] = pstr[a][b];
            }
        }
        // The loops stop two short of each upper edge, so with m of 2 the outer two rows and
        // columns keep their values. For 64x80, rows 2 to 61 and columns 2 to 77 are smoothed.
        for (int y = m; y < tempAlength - 2; y++) {
            for (int x = m; x < tempBlength - 2; x++) {
                double v = 0.0d;
                k = 0;
                for (j = -m; j <= m; j++) {
                    for (int i = -m; i <= m; i++) {
                        v += temp[y + j][x + i] * gausfilter[k];
                        k++;
                    }
                }
                // The result goes to pstr only, so every window reads the unsmoothed copy in temp.
                pstr[y][x] = (float) v;
            }
        }
        return pstr;
    }
}
