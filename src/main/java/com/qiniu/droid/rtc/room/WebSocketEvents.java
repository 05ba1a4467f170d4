package com.qiniu.droid.rtc.room;

/**
 * Events a WebSocketChannel posts on its handler thread: open, close, message and error.
 */
public interface WebSocketEvents {

    public void onWebSocketOpen();

    public void onWebSocketClosed(int code, String reason);

    public void onWebSocketMessage(final String message);

    public void onWebSocketError(final String description);
}
