/*
 * Wraps one WebSocket connection and moves every socket callback onto the handler's thread, where
 * the connection state and the events listener are used. The state runs from NEW to CONNECTED on
 * open, to AUTHORIZED once authorize is called, and then to CLOSED or ERROR. Outgoing messages
 * sent before authorization are queued and flushed in order by authorize. The lock and
 * closeReceived are shared between the socket's close callback and disconnect, so a caller can
 * block briefly until the close arrives. Apart from authorize and sendImmediately, the public
 * methods that mutate state must run on the handler thread.
 */
package com.qiniu.droid.rtc.room;

import android.os.Handler;

import io.crossbar.autobahn.websocket.WebSocketConnection;
import io.crossbar.autobahn.websocket.WebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.interfaces.IWebSocket;

import java.util.LinkedList;

import org.webrtc.Logging;

public class WebSocketChannel extends WebSocketConnectionHandler {

    private static final String LOG_TAG = "WebSocketChannel";

    /**
     * Guards closeReceived and serves as the monitor that disconnect waits on until onClose
     * notifies it.
     */
    private final Object lock = new Object();
    private final Handler handler;

    private WebSocketEvents events;
    private String url;
    /**
     * Reset by connect and set by the first onClose, so any later close callback for the same
     * connection is ignored.
     */
    private boolean closeReceived;
    private IWebSocket socket;
    /**
     * Filled by send while the state is NEW or CONNECTED, and drained first-in first-out by
     * authorize.
     */
    private final LinkedList<String> pendingMessages;
    private ConnectionState state;

    public enum ConnectionState {
        NEW,
        CONNECTED,
        AUTHORIZED,
        CLOSED,
        ERROR
    }

    public WebSocketChannel(Handler handler, WebSocketEvents events) {
        this.handler = handler;
        this.events = events;
        pendingMessages = new LinkedList<>();
        state = ConnectionState.NEW;
    }

    public ConnectionState getState() {
        return state;
    }

    public void connect(String wsUrl) {
        checkThread();

        // Connecting is allowed only from NEW or CLOSED, so a call made while CONNECTED,
        // AUTHORIZED or ERROR is logged and ignored.
        if (state != ConnectionState.NEW && state != ConnectionState.CLOSED) {
            Logging.e(LOG_TAG, "WebSocket is already connected.");
            return;
        }

        url = wsUrl;
        synchronized (lock) {
            closeReceived = false;
        }

        Logging.d(LOG_TAG, "Connecting WebSocket");
        // A connection that has closed does not connect again, so each connect makes a new one.
        socket = new WebSocketConnection();
        try {
            socket.connect(url, this);
        } catch (WebSocketException e) {
            // A failure here is posted to the handler, so the state turns to ERROR and the
            // listener is told only after this method has returned.
            reportError("WebSocket connection error: " + e.getMessage());
        }
    }

    public void authorize() {
        // The state is set before the flush, so any send made after this goes out directly instead
        // of being queued.
        state = ConnectionState.AUTHORIZED;
        for (String msg : pendingMessages) {
            sendImmediately(msg);
        }
        pendingMessages.clear();
    }

    public void disconnect(final String msg, boolean waitForComplete) {
        checkThread();
        Logging.i(LOG_TAG, "Disconnect WebSocket. State: " + state);
        // While authorized, msg goes out at once as a final message; the state then drops to
        // CONNECTED so the next block closes the socket.
        if (state == ConnectionState.AUTHORIZED) {
            send(msg);
            state = ConnectionState.CONNECTED;
        }

        // From NEW or CLOSED there is no open socket, so nothing is closed and the method only
        // logs.
        if (state == ConnectionState.CONNECTED || state == ConnectionState.ERROR) {
            socket.sendClose();
            state = ConnectionState.CLOSED;

            // If possible, wait for closing finished.
            if (waitForComplete) {
                synchronized (lock) {
                    while (!closeReceived) {
                        try {
                            // Waits up to 500 ms. The break leaves after that one wait whether or
                            // not the close arrived, while an interrupt is logged and the wait is
                            // repeated.
                            lock.wait(500);
                            break;
                        } catch (InterruptedException ie) {
                            Logging.e(LOG_TAG, "Wait error: " + ie.toString());
                        }
                    }
                }
            }
        }

        Logging.i(LOG_TAG, "Disconnecting WebSocket done.");
    }

    public void send(String message) {
        checkThread();
        // Messages are queued before authorization, dropped in ERROR or CLOSED, and written
        // straight to the socket once AUTHORIZED.
        switch (state) {
            case NEW:
            case CONNECTED:
                // Store outgoing messages and send them after websocket client
                // is authorized.
                pendingMessages.add(message);
                return;
            case ERROR:
            case CLOSED:
                Logging.e(LOG_TAG, "WebSocket send() in error or closed. state : " + state);
                return;
            case AUTHORIZED:
                sendImmediately(message);
                break;
            default:
                break;
        }
    }

    public void sendImmediately(String message) {
        // Skips the state check and the queue; socket is only set by connect, so this needs
        // connect to have been called.
        socket.sendMessage(message);
    }

    private void reportError(final String message) {
        Logging.e(LOG_TAG, message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first error reaches the listener; later errors are dropped while the
                // state stays ERROR.
                if (state != ConnectionState.ERROR) {
                    state = ConnectionState.ERROR;
                    events.onWebSocketError(message);
                }
            }
        });
    }

    // Ensures the caller runs on the handler's thread.
    private void checkThread() {
        // Compares against the looper's thread, so calling from any other thread throws rather
        // than racing on state or the queue.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    // Called by the socket when the connection has been opened.
    @Override
    public void onOpen() {
        Logging.d(LOG_TAG, "WebSocket connection opened");
        // The socket calls this on its own thread, so the state change and the event are posted to
        // the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = ConnectionState.CONNECTED;
                events.onWebSocketOpen();
            }
        });
    }

    // Called by the socket when the connection has been closed.
    @Override
    public void onClose(final int code, final String reason) {
        Logging.d(LOG_TAG, "WebSocket connection closed. Code: " + code + ". Reason: " + reason + ". State: " + state);
        synchronized (lock) {
            // A repeated close for a connection already marked closed is dropped, so the listener
            // hears of it once.
            if (closeReceived) {
                Logging.d(LOG_TAG, "WebSocket connection has closed, so discarded it");
                return;
            }
            closeReceived = true;
            // Will check if need notify for disconnect.
            lock.notify();
        }

        // The flag and notify happen at once under the lock to wake disconnect, while the state
        // change and event wait for the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = ConnectionState.CLOSED;
                events.onWebSocketClosed(code, reason);
            }
        });
    }

    // Called by the socket when a text message arrives.
    @Override
    public void onMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so a message that arrives after the state has
                // become CLOSED or ERROR is dropped.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.AUTHORIZED) {
                    events.onWebSocketMessage(message);
                }
            }
        });
    }
}
