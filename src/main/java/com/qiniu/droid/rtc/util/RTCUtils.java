/*
 * Stateless static helpers: URL-safe base64 decoding, flattening a WebRTC StatsReport into a
 * name-to-value map, small checks, app and device identity strings read from Context and Build, a
 * same-local-day test and random ids. No method keeps state between calls.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.webrtc.StatsReport;

/**
 * Static helpers shared by the room, core, audio and QoS parts.
 */
public class RTCUtils {

    /**
     * Decodes URL-safe base64, padded or not, to UTF-8 text. Returns null when the text is not
     * base64.
     */
    public static String decode(String text) {
        try {
            // The URL decoder expects '-' and '_' in place of '+' and '/' and accepts input
            // without '=' padding, so "YWJj" gives "abc"; characters outside that alphabet throw
            // IllegalArgumentException, which is caught below.
            return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Map<String, String> statsToMap(StatsReport report) {
        Map<String, String> map = new HashMap<>();
        // If two values share a name, the later one overwrites the earlier.
        for (StatsReport.Value value : report.values) {
            map.put(value.name, value.value);
        }
        return map;
    }

    public static boolean isNumeric(String text) {
        // The whole string must match: an optional minus followed by at least one digit. So "-12"
        // is true and "", "+5" and "1.5" are false. There is no length limit, so true does not
        // mean the value fits in an int or a long.
        return text != null && text.matches("-?\\d+");
    }

    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            // AssertionError is an Error, so catch (Exception) blocks do not swallow it.
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string rather than null when the package lookup fails.
            return "";
        }
    }

    public static String getDeviceModel() {
        // Manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isToday(long timeMs) {
        // Both calendars use the default time zone, so "today" means the local day. Because YEAR
        // and DAY_OF_YEAR are compared, 23:59 yesterday and 00:01 now are only two minutes apart
        // yet give false.
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMs);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public static String generateDeviceId() {
        // A random UUID, different on each call, 36 characters including hyphens.
        return UUID.randomUUID().toString();
    }
}
