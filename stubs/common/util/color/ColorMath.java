// Stand-in for an outside utility library (not served): colour arithmetic on packed ARGB ints.
package common.util.color;

/**
 * Brightness here is the HSV value, the largest of the red, green and blue channels over 255.
 * Alpha passes through every operation that takes a colour.
 */
public class ColorMath {

    /**
     * Hue in degrees (0..360), saturation and value in 0..1, to an opaque colour. For example
     * (240, 1, 1) gives 0xFF0000FF.
     */
    public static int hsvToColor(double hue, double saturation, double value) {
        double h = ((hue % 360) + 360) % 360 / 60.0;
        int sector = (int) Math.floor(h);
        double f = h - sector;
        double p = value * (1 - saturation);
        double q = value * (1 - saturation * f);
        double t = value * (1 - saturation * (1 - f));
        double r, g, b;
        switch (sector) {
            case 0: r = value; g = t; b = p; break;
            case 1: r = q; g = value; b = p; break;
            case 2: r = p; g = value; b = t; break;
            case 3: r = p; g = q; b = value; break;
            case 4: r = t; g = p; b = value; break;
            default: r = value; g = p; b = q; break;
        }
        return 0xFF000000 | (channel(r * 255) << 16) | (channel(g * 255) << 8) | channel(b * 255);
    }

    /**
     * The HSV value of the colour: 0xFF804000 gives 128 / 255, about 0.5.
     */
    public static float getBrightness(int color) {
        return Math.max(red(color), Math.max(green(color), blue(color))) / 255f;
    }

    /**
     * The same hue and saturation at the given HSV value, whatever the colour's own brightness:
     * 0xFF804000 at 1.0 gives 0xFFFF8000. Black, having no hue, becomes grey of that brightness.
     */
    public static int applyBrightness(int color, float brightness) {
        int max = Math.max(red(color), Math.max(green(color), blue(color)));
        if (max == 0) {
            int grey = channel(brightness * 255);
            return (color & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }
        float factor = brightness * 255f / max;
        return (color & 0xFF000000) | (channel(red(color) * factor) << 16)
                | (channel(green(color) * factor) << 8) | channel(blue(color) * factor);
    }

    /**
     * Each channel multiplied by factor, so the colour's own brightness is scaled rather than
     * replaced: 0xFFFFFF00 at 0.5 gives 0xFF808000.
     */
    public static int scaleBrightness(int color, float factor) {
        return (color & 0xFF000000) | (channel(red(color) * factor) << 16)
                | (channel(green(color) * factor) << 8) | channel(blue(color) * factor);
    }

    /**
     * The colour of a black body at the given temperature in kelvin, from the usual fitted
     * curves: 6500 K is near white, 2800 K an orange white.
     */
    public static int colorFromTemperature(int kelvin) {
        double t = kelvin / 100.0;
        double r = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double g = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661
                : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        double b = t >= 66 ? 255 : (t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307);
        return 0xFF000000 | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    /**
     * Places value within fromLow..fromHigh and returns the same position within toLow..toHigh:
     * (0, 1, 2800, 6500, 0.5) gives 4650. Values outside the first range map outside the second.
     */
    public static float mapRange(float fromLow, float fromHigh, float toLow, float toHigh, float value) {
        return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
    }

    private static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    /** Rounds to the nearest channel value and keeps it within 0..255. */
    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
