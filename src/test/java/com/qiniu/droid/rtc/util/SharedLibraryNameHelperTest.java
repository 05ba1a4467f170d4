/*
 * Checks that without the beauty native library, both the availability check and loadBeauty return
 * false. Each logs a message under the SharedLibraryNameHelper tag, which ShadowLog reads back.
 */
package com.qiniu.droid.rtc.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SharedLibraryNameHelperTest {

    private static boolean logged(String start) {
        // Matches on how a message starts only, so its remaining wording can vary.
        return ShadowLog.getLogsForTag("SharedLibraryNameHelper").stream()
                .anyMatch(l -> l.msg.startsWith(start));
    }

    @Test
    public void beautyIsNotAvailableHere() {
        assertFalse(SharedLibraryNameHelper.isBeautyAvailable(true));
        assertTrue(logged("Beauty is not available"));

        assertFalse(SharedLibraryNameHelper.getInstance().loadBeauty());
        assertTrue(logged("Load error"));
    }
}
