// Part of the media-engine stand-in: the engine's logger, writing to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {

    private Logging() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
