/*
 * Keeps a set of used feature names in one JSON object, persists it to a private file and can post
 * it to a metrics endpoint. The constructor reads the saved file back, if one exists, and the
 * file's modification time decides whether a background upload is started. A successful upload
 * deletes the file and starts a fresh object holding the common device and app fields. addFeature
 * marks a name with the value 1, so repeated calls keep a single key, and saveFeatures overwrites
 * the file with the whole object.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

import com.qiniu.droid.rtc.util.HttpConnection;
import com.qiniu.droid.rtc.util.RTCUtils;

public class FeatureRecorder {

    /**
     * uploadIfNeeded returns at once while this is false.
     */
    private static boolean enabled = false;
    private Context appContext;
    private String deviceId;
    private JSONObject featureData;
    /**
     * Set before the upload thread starts and cleared by that thread, so a second check does not
     * start another upload.
     */
    private volatile boolean uploading = false;
    /**
     * Taken from File.lastModified in readFromFile; it is 0 when the file is missing or
     * unreadable, and 0 blocks the upload.
     */
    private long lastModified;

    /**
     * If the file holds invalid JSON, readFromFile returns null and reset supplies a fresh object;
     * the bad file stays until saveFeatures overwrites it.
     */
    public FeatureRecorder(Context appContext, String deviceId) {
        this.appContext = appContext;
        this.deviceId = deviceId;
        if (fileExists()) {
            featureData = readFromFile();
            uploadIfNeeded();
        }
        if (featureData == null) {
            reset();
        }
    }

    /**
     * The value is always 1, so the object records only whether a feature was used, not how often.
     */
    public synchronized void addFeature(String featureName) {
        putSafely(featureData, featureName, 1);
    }

    /**
     * After reset the object already holds the common fields, so this writes the file even when no
     * feature was added.
     */
    public synchronized void saveFeatures() {
        if (featureData != null && featureData.length() > 0) {
            writeToFile(featureData.toString());
            Logging.i("FeatureRecorder", "save feature: " + featureData.toString());
        }
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        putSafely(featureData, "user_id", userId);
        putSafely(featureData, "room_name", roomName);
        putSafely(featureData, "app_id", appId);
    }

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
     * Example: a file last written today is skipped, and one written on an earlier day is
     * uploaded, as judged by RTCUtils.isToday.
     */
    private synchronized void uploadIfNeeded() {
        // Upload the saved features only when the cache file's timestamp does not pass the check
        if (!enabled || uploading || lastModified == 0 || RTCUtils.isToday(lastModified)) {
            return;
        }
        uploading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
                uploading = false;
            }
        }).start();
    }

    /**
     * Any non-null response counts as success. On failure the file and the in-memory object are
     * kept, so the next construction can try again.
     */
    private synchronized void upload() {
        if (featureData == null || featureData.length() == 0) {
            return;
        }
        String url = "https://metrics.example/v1/rtcfeature";
        String body = featureData.toString();
        HttpConnection connection = new HttpConnection("POST", url, body);
        connection.setContentType("application/x-gzip");
        String response = connection.sendRequest(true);
        if (response != null) {
            deleteFile();
            reset();
        }
    }

    /**
     * Not synchronized itself; it is called from the constructor and from the synchronized upload.
     */
    private void reset() {
        featureData = new JSONObject();
        fillCommonFields(featureData);
    }

    /**
     * Lines are joined with newlines before parsing. lastModified is recorded before the read,
     * even if reading or parsing then fails and null is returned.
     */
    private JSONObject readFromFile() {
        JSONObject data = null;
        File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_feature.log");
        lastModified = file.lastModified();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            }
            data = new JSONObject(stringBuilder.toString());
            Logging.i("FeatureRecorder", "feature: " + data.toString());
        } catch (IOException | JSONException exception) {
            Logging.e("FeatureRecorder", exception.getMessage());
        }
        return data;
    }

    /**
     * openFileOutput in private mode replaces the file's contents, and it writes into getFilesDir,
     * the same directory that readFromFile and deleteFile use.
     */
    private synchronized void writeToFile(String jsonString) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput("qn_feature.log", Context.MODE_PRIVATE))) {
            outputStreamWriter.write(jsonString);
        } catch (IOException e) {
            Logging.e("FeatureRecorder", "Error on saving json data");
        }
    }

    private synchronized void deleteFile() {
        if (fileExists()) {
            File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_feature.log");
            file.delete();
        }
    }

    private boolean fileExists() {
        File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_feature.log");
        return file.exists();
    }

    private void putSafely(JSONObject data, String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Logging.e("FeatureRecorder", "jsonPut error: " + e.getMessage());
        }
    }
}
