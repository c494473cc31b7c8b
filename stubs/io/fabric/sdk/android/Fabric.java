// Stand-in for the Fabric kit loader, which no registry here serves: it writes to Logcat which
// reporting kits the app starts.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        // Only logs, and no kit is initialized, unlike Fabric.
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
