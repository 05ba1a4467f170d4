/*
 * Collects event items into one JSON report object. reset builds a fresh object that holds the
 * fixed device, app and SDK fields. addItem turns each QosItem into a JSON object and appends it
 * to an items array, and getData attaches that array to the report before returning it. Session
 * and user fields set through the setters stay on the current object until the next reset, and all
 * public methods are synchronized on the recorder.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

import com.qiniu.droid.rtc.util.RTCUtils;

public class EventRecorder {

    private Context appContext;
    private String deviceId;
    /**
     * Report object handed out by getData; reset swaps in a new instance rather than clearing this
     * one.
     */
    private JSONObject data;
    /**
     * Stays null until the first addItem, so getItemCount reports 0 and getData adds no items key.
     */
    private JSONArray items;

    public EventRecorder(Context context, String deviceId) {
        appContext = context.getApplicationContext();
        this.deviceId = deviceId;
        reset();
    }

    /**
     * Returns the live field, not a copy; a report taken before reset is not touched afterwards,
     * because reset replaces both fields.
     */
    public synchronized JSONObject getData() {
        if (items != null && items.length() > 0) {
            putSafely(data, "items", items);
        }
        return data;
    }

    /**
     * The new object drops any session id and user info, so those must be set again for the next
     * report.
     */
    public synchronized void reset() {
        Logging.i("EventRecorder", "reset data");
        data = new JSONObject();
        fillCommonFields(data);
        items = null;
    }

    /**
     * Returns false only for a null item. An event id of 0 or less leaves out event_id, and params
     * are copied after timestamp, so a param named timestamp overwrites the item's own value.
     */
    public synchronized boolean addItem(QosItem item) {
        if (item == null) {
            Logging.e("EventRecorder", "event item is null!");
            return false;
        }
        JSONObject json = new JSONObject();
        putSafely(json, "timestamp", item.timestamp);
        if (item.eventId > 0) {
            putSafely(json, "event_id", item.eventId);
        }
        if (item.params != null && !item.params.isEmpty()) {
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putSafely(json, entry.getKey(), entry.getValue());
            }
        }
        if (items == null) {
            items = new JSONArray();
        }
        items.put(json);
        // Items may carry room and access tokens, so only the event id is logged
        Logging.d("EventRecorder", "new item: event_id = " + item.eventId);
        return true;
    }

    public synchronized int getItemCount() {
        return items != null ? items.length() : 0;
    }

    public synchronized void setSessionId(String sessionId) {
        putSafely(data, "session_id", sessionId);
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        putSafely(data, "user_id", userId);
        putSafely(data, "room_name", roomName);
        putSafely(data, "app_id", appId);
    }

    /**
     * The qos_version key written here is what QosManager checks to tell event reports from task
     * reports.
     */
    private void fillCommonFields(JSONObject data) {
        putSafely(data, "qos_version", "1.0");
        putSafely(data, "device_id", deviceId);
        putSafely(data, "bundle_id", RTCUtils.getBundleId(appContext));
        putSafely(data, "app_version", RTCUtils.getAppVersion(appContext));
        putSafely(data, "sdk_version", "0.2.0");
        putSafely(data, "device_model", RTCUtils.getDeviceModel());
        putSafely(data, "os_platform", "Android");
        putSafely(data, "os_version", RTCUtils.getOsVersion());
    }

    /**
     * A JSONException is logged and the key is skipped; with Android's org.json, a null value
     * removes the key instead of storing it.
     */
    private void putSafely(JSONObject data, String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Logging.e("EventRecorder", "jsonPut error: " + e.getMessage());
        }
    }
}
