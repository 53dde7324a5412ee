// Stand-in for React Native (a host program: its runtime needs native libraries and a JavaScript
// bundle that are not here). Only the members this app calls; no JavaScript runs.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    /** Posts the runnable to the main thread. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void assertOnUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("Expected to run on UI thread!");
        }
    }
}
