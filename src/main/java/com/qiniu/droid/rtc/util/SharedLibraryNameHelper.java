/*
 * A lazily created singleton, built through a holder class on first getInstance, that maps a
 * shared-library type to a name and loads that library. A name containing a slash is loaded as a
 * file path and any other name as a library name, with failures logged and returned as false.
 * isBeautyAvailable only reports the static flag exposed by BeautyLibrary and logs its absence on
 * request.
 */
package com.qiniu.droid.rtc.util;

import com.qiniu.droid.beauty.BeautyLibrary;

import org.webrtc.Logging;

public class SharedLibraryNameHelper {
    private String libraryName = "qndroid_beauty";

    private static class InstanceHolder {
        public static final SharedLibraryNameHelper INSTANCE = new SharedLibraryNameHelper();
    }

    public static SharedLibraryNameHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SharedLibraryNameHelper() {
    }

    public enum SoType {
        PL_SO_TYPE_BEAUTY,
    }

    public String getLibraryName(SoType type) {
        switch (type) {
            case PL_SO_TYPE_BEAUTY:
                return libraryName;
            default:
                break;
        }
        // Reached only by a type the switch does not handle; every current enum value returns
        // before this point.
        throw new IllegalArgumentException("cannot support the so type:" + type);
    }

    public static boolean isBeautyAvailable(boolean logError) {
        if (logError && !BeautyLibrary.available) {
            Logging.e("SharedLibraryNameHelper", "Beauty is not available");
        }
        return BeautyLibrary.available;
    }

    public boolean loadBeauty() {
        return loadSharedLibrary(getLibraryName(SoType.PL_SO_TYPE_BEAUTY));
    }

    private boolean loadSharedLibrary(String soFilePath) {
        if (soFilePath != null) {
            try {
                // A slash marks an absolute file path for System.load, while a bare name is
                // resolved by System.loadLibrary from the app's native library directories.
                if (soFilePath.contains("/")) {
                    System.load(soFilePath);
                } else {
                    System.loadLibrary(soFilePath);
                }
                return true;
            } catch (UnsatisfiedLinkError error) {
                Logging.e("SharedLibraryNameHelper", "Load error:" + error.getMessage());
                return false;
            }
        }
        return false;
    }
}
