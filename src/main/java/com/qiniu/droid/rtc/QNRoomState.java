package com.qiniu.droid.rtc;

/**
 * 房间状态类型定义。
 */
public enum QNRoomState {

    /**
     * 房间的初始状态。
     */
    IDLE,

    /**
     * 正在连接中。
     */
    CONNECTING,

    /**
     * 连接成功，用户已加入房间。
     */
    CONNECTED,

    /**
     * 用户正在尝试重连到房间。
     */
    RECONNECTING
}
