/*
 * Checks TaskRecorder's rate limit per stream. addTask accepts a QosItem only if no item with the
 * same stream_id was accepted within the report interval before its timestamp. takeSession returns
 * the accepted items under the key items.
 */
package com.qiniu.droid.rtc.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRecorderTest {

    /**
     * Only the timestamp and the stream_id parameter matter to the limit checked here.
     */
    private static QosItem task(String streamId, long timestamp) {
        QosItem item = new QosItem(0);
        item.timestamp = timestamp;
        item.params.put("stream_id", streamId);
        return item;
    }

    @Test
    public void oneItemPerStreamWithinTheInterval() {
        TaskRecorder recorder = new TaskRecorder();
        assertTrue(recorder.addTask(task("a", 1000)));
        // Default interval 10000: 10999 − 1000 = 9999 is too soon, and 11000 − 1000 = 10000 is
        // accepted, so the bound is inclusive. Stream b is counted on its own.
        assertFalse(recorder.addTask(task("a", 10999)));
        assertTrue(recorder.addTask(task("b", 2000)));
        assertTrue(recorder.addTask(task("a", 11000)));
        assertEquals(3, recorder.getItemCount());
        assertEquals(3, recorder.takeSession().optJSONArray("items").length());
    }

    @Test
    public void intervalOutside10To120SecondsIsIgnored() {
        TaskRecorder recorder = new TaskRecorder();
        // 5000 is below the 10 s floor and is ignored, so 5000 − 0 is still rejected under the
        // 10000 default. 121000 is above 120 s and is ignored too, so 10000 passes.
        recorder.setReportInterval(5000);
        assertTrue(recorder.addTask(task("a", 0)));
        assertFalse(recorder.addTask(task("a", 5000)));
        recorder.setReportInterval(121000);
        assertTrue(recorder.addTask(task("a", 10000)));

        // 30000 is in range: 39999 − 10000 = 29999 is rejected, 40000 − 10000 = 30000 is accepted.
        recorder.setReportInterval(30000);
        assertFalse(recorder.addTask(task("a", 39999)));
        assertTrue(recorder.addTask(task("a", 40000)));
    }
}
