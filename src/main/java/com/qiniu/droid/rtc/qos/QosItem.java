package com.qiniu.droid.rtc.qos;

import java.util.HashMap;
import java.util.Map;

/**
 * One QoS record: an event id (0 for a task), the time it was made and its fields.
 */
public class QosItem {
    public int eventId;
    public long timestamp;
    public Map<String, Object> params = new HashMap<>();

    public QosItem(int eventId) {
        this.eventId = eventId;
        this.timestamp = System.currentTimeMillis();
    }
}
