/*
 * Computes a magnitude spectrum of real samples with a recursive radix-2 FFT: magnitudeSpectrum
 * wraps the samples as complex values, transforms them and keeps the first half of the bins.
 */
package com.welrerio.welrerio_microphone.plugin;

public class Fft {
    // 计算频谱
    public static double[] magnitudeSpectrum(double[] samples, int limit) {
        int size = samples.length;
        if (size == 1) return samples;

        Complex[] cmplxSamples = new Complex[size];
        double[] result = new double[size / 2];

        for (int i = 0; i < size; i++) {
            cmplxSamples[i] = new Complex(samples[i], 0);
        }

        var arrC = fft(cmplxSamples);

        for (int i = 0; i < result.length; ++i) {
            var a = Math.pow(arrC[i].getReal(), 2);
            var b = Math.pow(arrC[i].getImaginary(), 2);
            var h = Math.sqrt(a + b);

            // Dividing by the sample count makes a constant signal of 1 over 8 samples give 1 in
            // bin 0.
            result[i] = h / samples.length;
        }

        return result;
    }

    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        int n_2 = n / 2;
        // base case
        if (n == 1) {
            return new Complex[]{x[0]};
        }

        // radix 2 Cooley-Tukey FFT
        if (n % 2 != 0) {
            // Each level halves the length, so a length that is not a power of two hits an odd
            // size above 1 here; 6 fails at size 3.
            throw new IllegalArgumentException("n is not a power of 2");
        }

        // fft of even terms
        Complex[] half = new Complex[n_2];
        for (int k = 0; k < n_2; k++) {
            half[k] = x[2 * k];
        }
        // Each call returns a fresh array, so q never shares half and half can be refilled with
        // the odd terms.
        Complex[] q = fft(half);

        // fft of odd terms
        for (int k = 0; k < n_2; k++) {
            half[k] = x[2 * k + 1];
        }
        Complex[] r = fft(half);

        // combine
        Complex[] y = new Complex[n];
        for (int k = 0; k < n_2; k++) {
            double kth = k * -2 * Math.PI / n;
            var wk = new Complex(Math.cos(kth), Math.sin(kth));
            y[k] = q[k].add(wk.multiply(r[k]));
            // With twiddle e^(-2πik/n), n = 2 turns [a, b] into [a+b, a-b].
            y[k + n_2] = q[k].subtract(wk.multiply(r[k]));
        }
        return y;
    }
}
