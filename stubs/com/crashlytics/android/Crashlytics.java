// Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: it writes each
// reported exception to Logcat instead of sending it to the reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception reported", throwable);
    }
}
