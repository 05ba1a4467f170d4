// Part of the media-engine stand-in: the engine's thread checks.
package org.webrtc;

import android.os.Looper;

public class ThreadUtils {

    private ThreadUtils() {
    }

    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }
}
