// Stand-in for an outside utility library (not served): playback time as text.
package core.util.format;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, the seconds truncated: 225000 gives "03:45" and
     * 3725000 gives "62:05".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
