/*
 * Process-wide quality reporting hub: a lazily created singleton that, once init has a context,
 * feeds events to an EventRecorder, per-stream statistics to a TaskRecorder and feature flags to a
 * FeatureRecorder. Each report method builds a QosItem with a numeric id and parameters, then
 * queues it and checks the queued count. A flush moves the recorders' reports into pendingReports
 * and posts them in order on a background thread. Reports that cannot be posted are written to a
 * line-per-report cache file, which init reads back. Every path checks isEnabled, which needs the
 * context stored by init.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.core.PeerSession;
import com.qiniu.droid.rtc.util.HttpConnection;
import com.qiniu.droid.rtc.util.RTCUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class QosManager {

    private static boolean enabled = true;
    private Context appContext;
    private EventRecorder eventRecorder;
    private TaskRecorder taskRecorder;
    private FeatureRecorder featureRecorder;
    private String deviceId;
    /**
     * Set under the manager's lock in flushReports and cleared by the upload thread; volatile so
     * that thread's reset is seen.
     */
    private volatile boolean uploading = false;
    /**
     * After init this is a synchronized list holding event and task report objects in the order
     * they were collected.
     */
    private List<JSONObject> pendingReports;
    private static QosManager instance;
    /**
     * init sets -1, so the first updateRoomState with any other value is reported, while a first
     * call with -1 is not.
     */
    private int roomState;

    public synchronized static QosManager getInstance() {
        if (instance == null) {
            instance = new QosManager();
        }
        return instance;
    }

    /**
     * A null context leaves appContext null, so isEnabled stays false and every report is ignored.
     * deviceId must exist before the recorders are built, because two of them copy it. A second
     * call builds new recorders, which drops items queued in the old ones.
     */
    public void init(Context context) {
        if (context == null) {
            Logging.e("QosManager", "Error: context is null!");
            return;
        }
        appContext = context.getApplicationContext();
        roomState = -1;
        if (isEnabled()) {
            ensureDeviceId();
            eventRecorder = new EventRecorder(appContext, deviceId);
            taskRecorder = new TaskRecorder();
            featureRecorder = new FeatureRecorder(appContext, deviceId);

            pendingReports = new ArrayList<>();
            loadPendingReports();
            addEventReport(new QosItem(1));
        }
    }

    /**
     * The task recorder gets no user info; the task items carry their own user ids.
     */
    public void setUserInfo(String userId, String roomName, String appId) {
        if (isEnabled()) {
            eventRecorder.setUserInfo(userId, roomName, appId);
            featureRecorder.setUserInfo(userId, roomName, appId);
        }
    }

    /**
     * collectPendingReports resets both recorders, which drops this field, so it appears only in
     * the reports open at the time of this call.
     */
    public void setSessionId(String sessionId) {
        if (isEnabled()) {
            eventRecorder.setSessionId(sessionId);
            taskRecorder.setSessionId(sessionId);
        }
    }

    public synchronized void addFeature(String name) {
        if (isEnabled()) {
            featureRecorder.addFeature(name);
        }
    }

    public synchronized void saveFeatures() {
        if (isEnabled()) {
            featureRecorder.saveFeatures();
        }
    }

    /**
     * While an upload runs this returns at once, and items stay in the recorders until a later
     * flush.
     */
    public synchronized void flushReports() {
        if (!isEnabled() || uploading) {
            return;
        }
        collectPendingReports();
        if (pendingReports.size() > 0) {
            // Set before the thread starts, so a flush right after this one does not upload too.
            uploading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadPendingReports();
                    } catch (Exception exception) {
                        Logging.e("QosManager", exception.getMessage());
                    } finally {
                        uploading = false;
                    }
                }
            }).start();
        }
    }

    public void reportRoomToken(String roomToken) {
        QosItem item = new QosItem(3);
        item.params.put("room_token", roomToken);
        addEventReport(item);
    }

    public void updateUserInfo(String userId, String roomName, String appId) {
        setUserInfo(userId, roomName, appId);
    }

    /**
     * A null or empty id is replaced by the current time in milliseconds, written as a decimal
     * string.
     */
    public void setSessionIdOrTime(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = Long.toString(System.currentTimeMillis());
        }
        setSessionId(sessionId);
    }

    /**
     * The DNS time and server IP are always fixed placeholders. The error message is blanked when
     * errCode is 0. Take time is end minus start: start 1200, end 1500 gives 300.
     */
    public void fillAuthFields(QosItem item, long startTime, long endTime, int errCode, String errMsg,
                               String roomToken, String accessToken) {
        item.params.put("auth_start_time", startTime);
        item.params.put("auth_dns_time", 0);
        item.params.put("auth_server_ip", "");
        item.params.put("auth_error_code", errCode);
        item.params.put("auth_error_message", errCode == 0 ? "" : errMsg);
        item.params.put("auth_take_time", endTime - startTime);
        if (roomToken != null) {
            item.params.put("room_token", roomToken);
        }
        item.params.put("access_token", accessToken);
    }

    public void reportAuth(long startTime, long endTime, int errCode, String errMsg,
                           String roomToken, String accessToken) {
        QosItem item = new QosItem(4);
        fillAuthFields(item, startTime, endTime, errCode, errMsg, roomToken, accessToken);
        addEventReport(item);
    }

    /**
     * The end time is the moment of this call, and no room token is attached.
     */
    public void reportAuthError(int errCode, String errMsg,
                                long startTime, String accessToken) {
        QosItem item = new QosItem(5);
        fillAuthFields(item, startTime, System.currentTimeMillis(), errCode, errMsg, null, accessToken);
        addEventReport(item);
    }

    /**
     * result_code is always 0, and the flags become 1 or 0.
     */
    public void reportPublish(String streamId, long startTime, long endTime,
                              boolean audioEnabled, boolean videoEnabled) {
        long signalTime = endTime - startTime;
        QosItem item = new QosItem(7);
        item.params.put("enable_audio", audioEnabled ? 1 : 0);
        item.params.put("enable_video", videoEnabled ? 1 : 0);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("signal_take_time", signalTime);
        addEventReport(item);
    }

    public void reportSubscribe(String userId, String streamId, String sessionId, long startTime, long endTime) {
        long signalTime = endTime - startTime;
        QosItem item = new QosItem(10);
        item.params.put("user_id", userId);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", sessionId);
        item.params.put("signal_take_time", signalTime);
        addEventReport(item);
    }

    /**
     * Both times are measured from publishTime. Example: publish 1000, ICE at 1400 and now 2500
     * give ice_take_time 400 and first_play_take_time 1500.
     */
    public void reportFirstPlay(String userId, String streamId, String sessionId,
                                int state, long publishTime, long iceGotTime) {
        long iceTakeTime = iceGotTime - publishTime;
        long firstPlayTakeTime = System.currentTimeMillis() - publishTime;
        QosItem item = new QosItem(11);
        item.params.put("user_id", userId);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", sessionId);
        item.params.put("ice_take_time", iceTakeTime);
        item.params.put("ice_connect_state", state);
        item.params.put("first_play_take_time", firstPlayTakeTime);
        addEventReport(item);
    }

    public void reportSubscribeDone(String streamId, String sessionId, String userId, long startTime) {
        long signalTime = System.currentTimeMillis() - startTime;
        QosItem item = new QosItem(12);
        item.params.put("user_id", userId);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", sessionId);
        item.params.put("signal_take_time", signalTime);
        addEventReport(item);
    }

    public void reportRemoteUserEvent(String userId, long startTime) {
        QosItem item = new QosItem(16);
        item.params.put("user_id", userId);
        item.params.put("result_code", 0);
        item.params.put("signal_take_time", System.currentTimeMillis() - startTime);
        addEventReport(item);
    }

    /**
     * settings, its camera id and both video formats are dereferenced, so none may be null.
     */
    public void reportPublishSettings(String streamId, int state, long publishTime, long iceGotTime,
                                      QNRTCSetting settings) {
        long iceTakeTime = iceGotTime - publishTime;
        QosItem item = new QosItem(8);
        item.params.put("stream_id", streamId);
        item.params.put("audio_device_id", "");
        item.params.put("video_device_id", settings.getCameraID().toString());

        QNVideoFormat previewFormat = settings.getVideoPreviewFormat();
        item.params.put("preview_video_width", previewFormat.width);
        item.params.put("preview_video_height", previewFormat.height);
        item.params.put("preview_video_fps", previewFormat.frameRate);

        QNVideoFormat encodeFormat = settings.getVideoEncodeFormat();
        item.params.put("encode_video_width", encodeFormat.width);
        item.params.put("encode_video_height", encodeFormat.height);
        item.params.put("encode_video_fps", encodeFormat.frameRate);
        item.params.put("video_bitrate", settings.getVideoBitrate());

        item.params.put("ice_take_time", iceTakeTime);
        item.params.put("ice_connect_state", state);
        addEventReport(item);
    }

    public void reportUnpublish(String streamId, long startTime) {
        QosItem item = new QosItem(9);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("signal_take_time", System.currentTimeMillis() - startTime);
        addEventReport(item);
    }

    /**
     * The flush straight after queuing sends the leave event in the same upload, unless an upload
     * is already running.
     */
    public void reportLeave(int leaveReason) {
        QosItem item = new QosItem(6);
        item.params.put("leave_reason_code", leaveReason);
        addEventReport(item);
        flushReports();
    }

    /**
     * The feature is only held in memory until saveFeatures writes it.
     */
    public void reportMuteAudio(boolean isMute) {
        QosItem item = new QosItem(13);
        item.params.put("mute_flag", isMute ? 1 : 0);
        addEventReport(item);
        addFeature("mute_audio");
    }

    public void reportMuteVideo(boolean isMute) {
        QosItem item = new QosItem(14);
        item.params.put("mute_flag", isMute ? 1 : 0);
        addEventReport(item);
        addFeature("mute_video");
    }

    public void reportSamplingPeriod(int periodMs) {
        QosItem item = new QosItem(15);
        item.params.put("period_ms", periodMs);
        addEventReport(item);
    }

    /**
     * Only changes are reported, so the calls 1, 1, 2 give two events. roomState is updated even
     * when reporting is disabled.
     */
    public void updateRoomState(int state) {
        if (state == roomState) {
            return;
        }
        QosItem item = new QosItem(17);
        item.params.put("room_state", state);
        addEventReport(item);
        roomState = state;
    }

    /**
     * The session id is split on hyphens: "abc-def-ghi" gives stream "abc" and conn "def", and an
     * id without a hyphen gives an empty conn. localUserId must not be null. Loss rates are
     * divided by 100, so 25 becomes 0.25. The item goes to the task recorder, which throttles it
     * per stream.
     */
    public void reportStatistics(QNStatisticsReport report, PeerSession session, String localUserId) {
        String[] ids = session.getId().split("-");
        QosItem item = new QosItem(0);

        String streamId = ids[0];
        String sessionId = ids.length > 1 ? ids[1] : "";
        String remoteUserId = localUserId.equals(report.userId) ? "" : report.userId;

        item.params.put("local_user_id", localUserId);
        item.params.put("remote_user_id", remoteUserId);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", sessionId);
        item.params.put("vfps", report.frameRate);
        item.params.put("abps", report.audioBitrate);
        item.params.put("vbps", report.videoBitrate);
        item.params.put("audio_packet_loss_rate", report.audioPacketLostRate / 100.0f);
        item.params.put("video_packet_loss_rate", report.videoPacketLostRate / 100.0f);
        addTaskReport(item);
    }

    public void reportError(int code, String msg) {
        QosItem item = new QosItem(20);
        item.params.put("error_code", code);
        item.params.put("error_msg", msg);
        addEventReport(item);
    }

    private boolean isEnabled() {
        return enabled && appContext != null;
    }

    /**
     * Synchronized with flushReports, so queuing and collecting do not interleave; flushIfNeeded
     * may start an upload or write the cache.
     */
    private synchronized void addEventReport(QosItem item) {
        if (!isEnabled()) {
            return;
        }
        eventRecorder.addItem(item);
        flushIfNeeded();
    }

    private synchronized void addTaskReport(QosItem item) {
        if (!isEnabled()) {
            return;
        }
        taskRecorder.addTask(item);
        flushIfNeeded();
    }

    /**
     * The substring check avoids parsing most responses. The server value is in seconds: a missing
     * key gives 10, so 10000 ms. TaskRecorder ignores results outside 10000 to 120000, so 5
     * becomes 5000 and is dropped.
     */
    private void applySamplingInterval(String response) {
        if (TextUtils.isEmpty(response) || !response.contains("sampleInterval")) {
            return;
        }
        try {
            JSONObject data = new JSONObject(response);
            int sampleInterval = data.optInt("sampleInterval", 10);
            taskRecorder.setReportInterval(sampleInterval * 1000);
        } catch (JSONException exception) {
            Logging.e("QosManager", exception.getMessage());
        }
    }

    /**
     * Runs on the upload thread and stops at the first failed post, so the order is kept and later
     * reports wait behind the failed one. Empty or null entries are discarded without posting.
     */
    private void uploadPendingReports() {
        Logging.d("QosManager", "qos session size = " + pendingReports.size());
        while (pendingReports.size() > 0) {
            JSONObject data = pendingReports.get(0);
            if (data == null || data.length() == 0) {
                pendingReports.remove(0);
                continue;
            }
            ReportType type = getReportType(data);
            String path = type == ReportType.EVENT ? "/v1/rtcevent" : "/v1/rtctask";
            String url = "https://metrics.example" + path;
            boolean isOk = postReport(url, data.toString());
            Logging.d("QosManager", "uploadReport: type = " + (type == ReportType.EVENT ? "EVENT" : "TASK") + ", isOk = " + isOk);
            if (isOk && pendingReports.size() > 0) {
                pendingReports.remove(0);
            } else {
                break;
            }
        }
        // Whatever could not be uploaded is kept in the cache file for the next attempt
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < pendingReports.size(); i++) {
            JSONObject data = pendingReports.get(i);
            stringBuilder.append(data.toString()).append("\n");
        }
        // An empty list deletes the file, so init does not reload reports that were already sent.
        if (stringBuilder.length() > 0) {
            Logging.d("QosManager", "write: " + pendingReports.size() + " reports");
            writeCacheFile(stringBuilder.toString());
        } else {
            deleteCacheFile();
        }
        uploading = false;
    }

    /**
     * Any non-null response counts as success, and the same response may retune the task sampling
     * interval.
     */
    private boolean postReport(String url, String body) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(body)) {
            Logging.e("QosManager", "something is null!");
            return false;
        }
        HttpConnection connection = new HttpConnection("POST", url, body);
        connection.setContentType("application/x-gzip");
        String response = connection.sendRequest(true);
        applySamplingInterval(response);
        return response != null;
    }

    // Event reports carry the common fields, task reports do not
    private ReportType getReportType(JSONObject data) {
        return data.has("qos_version") ? ReportType.EVENT : ReportType.TASK;
    }

    private synchronized void loadPendingReports() {
        // The upload thread takes from this list while callers add to it.
        pendingReports = Collections.synchronizedList(readCachedReports());
    }

    private synchronized void deleteCacheFile() {
        if (cacheFileExists()) {
            File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_qos.log");
            file.delete();
        }
    }

    /**
     * The file holds one JSON object per line. Bad lines are skipped, an I/O error keeps the lines
     * read so far, and a missing file gives an empty list.
     */
    private synchronized List<JSONObject> readCachedReports() {
        List<JSONObject> reports = new ArrayList<>();
        File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_qos.log");
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        JSONObject data = new JSONObject(line);
                        reports.add(data);
                    } catch (JSONException e) {
                        Logging.e("QosManager", "Error on reading json line");
                    }
                }
            } catch (IOException e) {
                Logging.e("QosManager", "Error on reading json file");
            }
        }
        Logging.d("QosManager", "recover data: " + reports.size());
        return reports;
    }

    /**
     * Replaces the whole file, so callers pass every report that should survive.
     */
    private synchronized void writeCacheFile(String jsonString) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput("qn_qos.log", Context.MODE_PRIVATE))) {
            outputStreamWriter.write(jsonString);
        } catch (IOException e) {
            Logging.e("QosManager", "Error on saving json data");
        }
    }

    /**
     * The event object always holds the common fields, so an event report is queued on every call,
     * even with no items. takeSession returns null when no task is queued.
     */
    private void collectPendingReports() {
        JSONObject data = eventRecorder.getData();
        if (data != null && data.length() > 0) {
            pendingReports.add(data);
            eventRecorder.reset();
        }
        data = taskRecorder.takeSession();
        if (data != null && data.length() > 0) {
            pendingReports.add(data);
            taskRecorder.reset();
        }
    }

    // From 10 queued items on, upload; from 200 on, only persist them to the cache file
    private void flushIfNeeded() {
        // Counts pass 10 mainly while an upload runs, because flushReports returns early then.
        // Example: 150 starts a flush, and 250 writes the cache file. The pending list is not
        // cleared in that branch, so those reports are still posted by a later upload.
        int count = eventRecorder.getItemCount() + taskRecorder.getItemCount();
        if (count < 10) {
            return;
        }
        if (count < 200) {
            flushReports();
        } else {
            collectPendingReports();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < pendingReports.size(); i++) {
                JSONObject data = pendingReports.get(i);
                stringBuilder.append(data.toString()).append("\n");
            }
            if (stringBuilder.length() > 0) {
                writeCacheFile(stringBuilder.toString());
            }
        }
    }

    private boolean cacheFileExists() {
        File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_qos.log");
        return file.exists();
    }

    /**
     * The id is kept in shared preferences, so it stays the same across launches; apply writes it
     * asynchronously.
     */
    private void ensureDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("rtc_qos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String id = sharedPreferences.getString("SDK_ID", null);

            if (id == null) {
                id = RTCUtils.generateDeviceId();
                editor.putString("SDK_ID", id);
                editor.apply();
            }
            deviceId = id;
        }
    }
}
