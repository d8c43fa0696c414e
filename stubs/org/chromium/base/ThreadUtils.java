// Stand-in for Chromium's ThreadUtils, shipped with Crosswalk: posts to the main looper.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnUiThread(Runnable runnable) {
        // Always posts, even on the main thread, where Chromium's runs the task at once.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
