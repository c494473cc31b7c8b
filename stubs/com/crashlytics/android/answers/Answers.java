// Stand-in for the Answers analytics kit, which no registry here serves: it writes each custom
// event to Logcat instead of sending it to the reporting service.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
