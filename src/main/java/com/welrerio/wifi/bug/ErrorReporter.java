package com.welrerio.wifi.bug;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Sends a device setup failure to the crash report, with the setup details as JSON. Callers set
 * the report's scene tag first.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    /**
     * The message names the failed step; localOnly tells whether the setup ran without an account.
     * A null error sends "null" as the details.
     */
    public static void report(Context context, boolean localOnly, String message, ConnectRemoteErrorBean error) {
        String details = new Gson().toJson(error);
        Log.e(TAG, message + " localOnly=" + localOnly + " " + details);
        CrashReport.putUserData(context, "localOnly", String.valueOf(localOnly));
        CrashReport.postCatchedException(new ConnectRemoteException(message + ":" + details));
    }
}
