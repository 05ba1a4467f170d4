package com.qiniu.droid.rtc;

/**
 * 七牛实时音视频工作房间的事件监听接口。
 */
public interface QNRoomEventListener {
    /**
     * 加入房间成功后的回调函数。
     */
    void onJoinedRoom();

    /**
     * 本地音视频流发布成功后的回调函数。
     */
    void onLocalPublished();

    /**
     * 远端用户发布成功后的回调函数。
     * @param userId 远端用户 ID
     * @param hasAudio 远端用户是否有音频
     * @param hasVideo 远端用户是否有视频
     */
    void onRemotePublished(String userId,boolean hasAudio,boolean hasVideo);

    /**
     * 收到远端音视频流时的回调函数。
     * @param userId 远端用户 ID
     * @param hasAudio 远端用户是否有音频
     * @param hasVideo 远端用户是否有视频
     * @param isScreen 远端用户的视频是否为屏幕录制画面
     * @param isAudioOnly 远端视频流是否为纯音频
     * @return 用于渲染远端视频的窗口
     */
    QNRemoteSurfaceView onRemoteStreamAdded(final String userId, final boolean hasAudio,final boolean hasVideo,final boolean isScreen,boolean isAudioOnly);

    /**
     *  远端音视频流被移除时的回调函数。
     * @param userId 远端用户 ID
     */
    void onRemoteStreamRemoved(String userId);

    /**
     *  远端用户加入房间后的回调函数。
     * @param userId 远端用户 ID
     */
    void onRemoteUserJoined(String userId);

    /**
     *  远端用户离开房间成功后的回调函数。
     * @param userId 远端用户 ID
     */
    void onRemoteUserLeaved(String userId);

    /**
     * 远端取消发布成功后的回调函数。
     * @param userId 远端用户 ID
     */
    void onRemoteUnpublished(String userId);

    /**
     * 远端流音视频状态变更通知函数。
     * @param userId 远端用户 ID
     * @param isAudioMuted 远端流是否静音音频
     * @param isVideoMuted 远端流是否静音视频
     */
    void onRemoteMute(String userId, boolean isAudioMuted, boolean isVideoMuted);

    /**
     * 订阅远端成功后的回调函数。
     * @param userId 远端用户 ID
     */
    void onSubscribed(String userId);

    /**
     * 房间状态变更通知。
     * @param qnRoomState 房间状态
     */
    void onStateChanged(QNRoomState qnRoomState);

    /**
     * 发生错误时的回调通知函数。
     * @param code 错误代码
     * @param description 描述信息
     */
    void onError(int code, String description);

    /**
     * 音视频质量统计信息更新时的回调函数。
     * @param report 统计信息
     */
    void onStatisticsUpdated(QNStatisticsReport report);

    /**
     * 被踢出房间后的回调通知函数。
     * @param userId 用户 ID
     */
    void onUserKickedOut(String userId);
}
