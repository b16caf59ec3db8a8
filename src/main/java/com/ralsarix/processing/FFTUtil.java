/*
 * Computes a discrete Fourier transform in place over an array of {re, im} rows, so the caller's
 * row arrays end up holding the spectrum. fft checks the length: below two it returns at once, a
 * power of two runs an iterative radix-2 pass, and any other length falls back to the direct O(n²)
 * dft.
 */
package com.ralsarix.processing;

public class FFTUtil {

    /**
     * Discrete Fourier transform in place over rows {re, im}. A power-of-two length takes the
     * radix-2 path; any other length is transformed directly.
     */
    public static void fft(double[][] x) {
        int n = x.length;
        if (n < 2)
            return;
        // n & (n - 1) clears the lowest set bit, so it is zero only for powers of two: 8 & 7 = 0
        // takes the radix path, while 6 & 5 = 4 goes to dft.
        if ((n & (n - 1)) != 0) {
            dft(x);
            return;
        }
        // Permutes the rows into bit-reversed index order by incrementing j as a reversed counter;
        // for n = 8 and i = 1, j becomes 4, so rows 1 and 4 swap. The i < j test swaps each pair
        // only once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j) {
                double[] t = x[i];
                x[i] = x[j];
                x[j] = t;
            }
        }
        // Butterfly stages merge blocks of size len / 2 into size len, so they rely on the
        // bit-reversed order set up above.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    double[] a = x[i + k], b = x[i + k + len / 2];
                    double br = b[0] * wr - b[1] * wi, bi = b[0] * wi + b[1] * wr;
                    b[0] = a[0] - br;
                    b[1] = a[1] - bi;
                    a[0] += br;
                    a[1] += bi;
                }
            }
        }
    }

    private static void dft(double[][] x) {
        int n = x.length;
        double[][] out = new double[n][2];
        for (int k = 0; k < n; k++) {
            for (int t = 0; t < n; t++) {
                // Reducing k·t modulo n in long keeps the angle within one turn and stops k·t from
                // overflowing int on long inputs.
                double angle = -2 * Math.PI * ((long) k * t % n) / n;
                out[k][0] += x[t][0] * Math.cos(angle) - x[t][1] * Math.sin(angle);
                out[k][1] += x[t][0] * Math.sin(angle) + x[t][1] * Math.cos(angle);
            }
        }
        for (int k = 0; k < n; k++) {
            x[k][0] = out[k][0];
            x[k][1] = out[k][1];
        }
    }
}
