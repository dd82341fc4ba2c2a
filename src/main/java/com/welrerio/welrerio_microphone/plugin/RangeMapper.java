package com.welrerio.welrerio_microphone.plugin;

/**
 * Linear mapping of a value from one range onto another.
 */
public class RangeMapper {

    /**
     * Places value within fromLow..fromHigh and returns the same position within toLow..toHigh.
     * Values outside the first range map outside the second; an empty first range gives NaN.
     */
    public static float map(float fromLow, float fromHigh, float toLow, float toHigh, float value) {
        return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
    }
}
