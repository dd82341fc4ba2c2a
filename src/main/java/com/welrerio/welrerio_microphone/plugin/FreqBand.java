/*
 * Mutable lower and upper edge, in Hz, of one frequency band.
 */
package com.welrerio.welrerio_microphone.plugin;

class FreqBand {
    double low;
    double high;

    FreqBand(double low, double high) {
        this.low = low;
        this.high = high;
    }
}
