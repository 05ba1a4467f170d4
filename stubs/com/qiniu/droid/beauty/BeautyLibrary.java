// Stand-in for the native beauty library's Java side: available only when its native library loads.
package com.qiniu.droid.beauty;

public class BeautyLibrary {

    public static boolean available;

    static {
        try {
            System.loadLibrary("qndroid_beauty");
            available = true;
        } catch (UnsatisfiedLinkError e) {
            available = false;
        }
    }
}
