/*
 * Buffers per-stream statistics items into one JSON session object. It keeps at most one item per
 * stream id within a minimum interval that starts at ten seconds and can be set from ten to 120
 * seconds. addTask filters each item through shouldRecord, copies its timestamp and parameters
 * into a JSON object and appends it. takeSession attaches the items array, and reset starts a new
 * session object. The per-stream last-report times survive reset, so throttling carries across
 * uploads.
 */
package com.qiniu.droid.rtc.qos;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class TaskRecorder {
    private JSONObject session;
    private JSONArray items;
    private int minIntervalMs = 10000;
    /**
     * Maps each stream id to the timestamp of its last recorded item, not its last rejected one.
     */
    private Map<String, Long> lastReportTimes = new HashMap<>();

    public TaskRecorder() {
        reset();
    }

    /**
     * Returns null when nothing is queued and clears nothing itself; the caller must call reset
     * afterwards.
     */
    public synchronized JSONObject takeSession() {
        if (items == null || items.length() == 0) {
            return null;
        }
        putSafely(session, "items", items);
        return session;
    }

    public synchronized void reset() {
        Logging.i("TaskRecorder", "reset data");
        session = new JSONObject();
        items = null;
    }

    /**
     * Returns false for items that shouldRecord filters out. stream_id is cast to String, so any
     * other type throws ClassCastException.
     */
    public synchronized boolean addTask(QosItem item) {
        if (!shouldRecord(item)) {
            return false;
        }
        JSONObject json = new JSONObject();
        putSafely(json, "timestamp", item.timestamp);
        if (item.params != null && !item.params.isEmpty()) {
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putSafely(json, entry.getKey(), entry.getValue());
            }
        }
        if (items == null) {
            items = new JSONArray();
        }
        items.put(json);
        String streamId = (String) item.params.get("stream_id");
        lastReportTimes.put(streamId, item.timestamp);
        Logging.d("TaskRecorder", "new item: " + json.toString());
        return true;
    }

    public synchronized int getItemCount() {
        return items != null ? items.length() : 0;
    }

    public synchronized void setSessionId(String sessionId) {
        putSafely(session, "session_id", sessionId);
    }

    /**
     * Both bounds are inclusive, so 10000 and 120000 are accepted. A rejected value leaves the
     * current interval in place.
     */
    public void setReportInterval(int interval) {
        if (interval > 120000 || interval < 10000) {
            Logging.e("TaskRecorder", "The recording interval must be more than 10 seconds and less than 120 seconds.");
            return;
        }
        minIntervalMs = interval;
    }

    // Records at most one item per stream within the current interval
    private boolean shouldRecord(QosItem item) {
        // Items without a stream id are dropped. With the default 10000 ms, stream "a" recorded at
        // 0 is dropped at 9000 and recorded again at 10000.
        if (item == null) {
            Logging.e("TaskRecorder", "task item is null!");
            return false;
        }
        String streamId = (String) item.params.get("stream_id");
        if (TextUtils.isEmpty(streamId)) {
            return false;
        }
        if (!lastReportTimes.containsKey(streamId)) {
            return true;
        }
        return item.timestamp - lastReportTimes.get(streamId) >= minIntervalMs;
    }

    /**
     * A JSONException is logged and that key is left out of the object.
     */
    private void putSafely(JSONObject data, String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Logging.e("TaskRecorder", "jsonPut error: " + e.getMessage());
        }
    }
}
