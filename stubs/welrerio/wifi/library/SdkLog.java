// Stand-in for the maker's Wi-Fi library (not served): its log, written to Android's log.
package welrerio.wifi.library;

import android.util.Log;

public class SdkLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
