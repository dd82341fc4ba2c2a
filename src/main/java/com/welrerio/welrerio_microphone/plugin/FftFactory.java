/*
 * Turns one buffer of 16-bit samples into at most 20 normalised band levels. process converts the
 * bytes to doubles, takes the magnitude spectrum, weights each bin with a fixed frequency curve,
 * keeps the peak of each of 40 logarithmic bands from 100 to 18000 Hz, blurs neighbouring bands,
 * blends with the previous frame, normalises, and drops the weakest bands. The smoothed array
 * carries state between calls, so one instance should see consecutive frames of one stream.
 */
package com.welrerio.welrerio_microphone.plugin;

import com.welrerio.welrerio_microphone.plugin.RangeMapper;
import com.welrerio.welrerio_microphone.plugin.SampleConverter;

import java.util.ArrayList;
import java.util.List;

public class FftFactory {

    private static final int ZEN_FFT_SIZE = 1024;
    // 每个频点对应的频率 (Hz)
    private static final double FREQ_STEP = 21.533203125;

    public enum Level {
        Original,
        Music,
        People,
        Maximal,
    }

    private Level level = Level.Original;
    private double smoothing = 0.5;
    private double[] smoothed;
    private int bandCount = 40;
    private double gain = 5.0;

    /**
     * Holds ZEN_FFT_SIZE weights, so computeBands accepts spectra of at most 1024 bins.
     */
    private double[] window = computeWindow();

    private List<FreqBand> bands;

    FftFactory() {
        bands = new ArrayList<>();
        initBands();
    }

    private void initBands() {
        smoothed = new double[bandCount];
        // multi is 180^(1/40), about 1.1386, so 40 steps from 100 Hz reach 100 × 180 = 18000 Hz.
        double multi = Math.pow(2, (Math.log(180.0) / Math.log(2)) / bandCount);
        FreqBand cur = new FreqBand(100, 0);
        for (int i = 0; i < bandCount; ++i) {
            var low = cur.low * multi;
            var high = low;
            if (i == bandCount) {
                high = 18000.0;
            }
            cur.high = high;
            // Band i spans 100·multi^i to 100·multi^(i+1): band 0 is about 100 to 113.9 Hz, band
            // 39 about 15809 to 18000 Hz.
            bands.add(new FreqBand(cur.low, high));
            cur.low = low;
            smoothed[i] = 0.0;
        }
    }

    private double maxInRange(FreqBand band, double[] freqs, double freqMultiplier) {
        int count = freqs.length;
        // Edges become bin indices by rounding: 100 Hz / 21.53 gives 5 and 113.9 Hz also gives 5,
        // so band 0 reads only bin 5.
        int indexLow = (int) Math.round(band.low / freqMultiplier);
        int indexHigh = (int) Math.round(band.high / freqMultiplier);
        indexHigh = (int) Math.min(indexHigh, count - 1);
        if (indexLow >= count || indexHigh >= count) {
            return 0.0;
        }
        if (indexHigh - indexLow == 0) {
            return freqs[indexLow];
        }

        double max = 0.0;
        for (int i = indexLow; i < indexHigh; ++i) {
            if (freqs[i] > max) {
                max = freqs[i];
            }
        }
        return max;
    }

    private double[] computeWindow() {
        double[] freqs = new double[ZEN_FFT_SIZE];
        for (int i = 0; i < ZEN_FFT_SIZE; i++) {
            freqs[i] = i * 1.0 * FREQ_STEP;
            // freqs holds f squared, so r1 below uses f to the fourth power.
            freqs[i] *= freqs[i]; // f*f
        }
        double c1 = Math.pow(20.598997, 2);
        double c2 = Math.pow(107.65265, 2);
        double c3 = Math.pow(737.86223, 2);
        double c4 = Math.pow(12194.217, 2);

        double[] r1 = new double[ZEN_FFT_SIZE];
        double[] r2 = new double[ZEN_FFT_SIZE];
        double[] r3 = new double[ZEN_FFT_SIZE];
        for (int i = 0; i < ZEN_FFT_SIZE; ++i) {
            r1[i] = c4 * freqs[i] * freqs[i];
            r2[i] = (freqs[i] + c1) * Math.sqrt((freqs[i] + c2) * (freqs[i] + c3)) * (freqs[i] + c4);
            // Weight is c4·f⁴ / ((f²+c1)·sqrt((f²+c2)(f²+c3))·(f²+c4)) times 1.2589; at bin 0, f
            // is 0, so the DC bin is always weighted to 0.
            r3[i] = r1[i] * 1.2589 / r2[i];
        }
        return r3;
    }

    public double[] computeBands(double[] freqs) {
        var windowed = new double[freqs.length];
        for (int i = 0; i < freqs.length; ++i) {
            windowed[i] = freqs[i] * window[i];
        }

        var result = new double[bandCount];
        var freqMultiplier = FREQ_STEP;
        for (int i = 0; i < bandCount; ++i) {
            var band = bands.get(i);
            var m = maxInRange(band, windowed, freqMultiplier);
            m *= gain;

            result[i] = m;
        }
        return result;
    }

    private double maxValue(double[] freqs) {
        double max = 0.0;
        for (var freq : freqs) {
            if (freq > max) {
                max = freq;
            }
        }
        return max;
    }

    private int indexOfMin(List<Float> list) {
        // Only values below 1.0 count as a minimum; on ties the first is kept, and if none is
        // below 1.0 index 0 is returned.
        var min = 1.0f;
        var result = 0;

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i) < min) {
                result = i;
                min = list.get(i);
            }
        }

        return result;
    }

    private double[] applySmoothing(double[] input) {
        var result = new double[bandCount];
        for (int i = 0; i < bandCount; ++i) {
            // Exponential smoothing with factor 0.5: a previous 0.4 and a new 1.0 give 0.7, which
            // is clamped at 0 and stored for the next frame.
            var res = smoothed[i] * smoothing + input[i] * (1.0 - smoothing);
            result[i] = res > 0.0 ? res : 0.0;
            smoothed[i] = result[i];
        }
        return result;
    }

    private double[] weightedSmooth(double[] input) {
        // Seven-tap kernel summing to 17; for each inner band the window covers that band and
        // three on each side, since x1 works out to 8 and is capped at 7.
        double[] values = {1, 2, 3, 5, 3, 2, 1};
        var windowRange = 3;
        var windowCoeff = 0.0;
        var x0 = 0;
        var x1 = 0;
        var acc = 0.0;

        for (int i = 0; i < values.length; ++i) {
            windowCoeff += values[i];
        }

        var count = input.length;
        double[] output = new double[count];

        // Special case left
        for (int i = 0; i < windowRange; ++i) {
            output[i] = input[i];
        }

        for (int i = windowRange; i < count - windowRange; ++i) {
            acc = 0.0;
            x0 = i - windowRange;
            x1 = i + windowRange + 1;
            x1 = x1 - x0 + 1; // extract window size (can not be more than values.length)
            x1 = Math.min(x1, values.length);
            for (int x = 0; x < x1; ++x) {
                acc += input[x0] * values[x];
                ++x0;
            }
            // A flat input of 1 gives 17/17 = 1; the first and last three bands are copied
            // unchanged.
            output[i] = acc / windowCoeff;
        }

        // Special case right
        for (int i = count - windowRange; i < count; ++i) {
            output[i] = input[i];
        }

        return output;
    }

    public List<Float> process(byte[] input) {
        if (input.length < ZEN_FFT_SIZE) {
            // Buffers under 1024 bytes yield null instead of a list.
            return null;

        }
        var calculated = SampleConverter.toDoubles(SampleConverter.toShorts(input));
        var spectrum = Fft.magnitudeSpectrum(calculated, 0);
        spectrum = computeBands(spectrum);
        spectrum = weightedSmooth(spectrum);
        spectrum = applySmoothing(spectrum);


        return toLevels(spectrum);
    }

    private List<Float> toLevels(double[] spectrum) {
        var result = new ArrayList<Float>();
        var m = maxValue(spectrum);

        for (double val : spectrum) {
            // Values are mapped against the larger of the frame's peak and 255, so quiet frames
            // are not stretched to full scale.
            result.add((float) RangeMapper.map(0, (float) (m > 255.0 ? m : 255.0), 0f, 1f, (float) val));
        }

        // limit to 20 pts
        while (result.size() > 20) {
            var index = indexOfMin(result);
            result.remove(index);
        }

        return result;
    }

}
