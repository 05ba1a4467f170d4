/*
 * Runs WebSocketChannel against a local Java-WebSocket server on a free loopback port, which
 * records every text frame it receives in a queue. Every channel call goes through
 * onChannelThread, which posts to the channel's HandlerThread and waits for it to finish. setUp
 * connects once, and the test may reconnect later through connect(). The test checks three things:
 * sends before authorize are held and then flushed in order, disconnect sends its message and
 * closes, and a send made while closed is not kept for the next connection.
 */
package com.qiniu.droid.rtc.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketChannelTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final CountDownLatch serverStarted = new CountDownLatch(1);
    /**
     * A semaphore, not a latch, because one test opens twice, in setUp and again after
     * disconnecting. Each open releases one permit for its connect() to take.
     */
    private final Semaphore opened = new Semaphore(0);
    private final CountDownLatch closed = new CountDownLatch(1);
    private WebSocketServer server;
    private HandlerThread thread;
    private Handler handler;
    private WebSocketChannel channel;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the server bind any free port, read back through getPort.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { received.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { serverStarted.countDown(); }
        };
        server.start();
        // Waits for onStart so the server is listening before the channel connects to it.
        assertTrue(serverStarted.await(5, TimeUnit.SECONDS));
        thread = new HandlerThread("channel");
        thread.start();
        handler = new Handler(thread.getLooper());
        channel = new WebSocketChannel(handler, new WebSocketEvents() {
            @Override public void onWebSocketOpen() { opened.release(); }
            @Override public void onWebSocketClosed(int code, String reason) { closed.countDown(); }
            @Override public void onWebSocketMessage(String message) { }
            @Override public void onWebSocketError(String description) { }
        });
        connect();
    }

    private void connect() throws InterruptedException {
        onChannelThread(() -> channel.connect("ws://127.0.0.1:" + server.getPort()));
        assertTrue(opened.tryAcquire(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(1000);
        // quitSafely lets messages already queued on the channel thread run before the looper
        // ends.
        thread.quitSafely();
    }

    /**
     * Runs r on the channel's thread and blocks until it has run. The assertion fails if that
     * takes over 5 seconds.
     */
    private void onChannelThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            r.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void queuedUntilAuthorizedThenDroppedAfterDisconnect() throws Exception {
        onChannelThread(() -> {
            channel.send("one");
            channel.send("two");
        });
        // No frame arrives within 300 ms, so both sends were held back.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        onChannelThread(() -> {
            channel.authorize();
            channel.send("three");
        });
        // The held messages go out in order on authorize, ahead of the one sent right after.
        assertEquals("one", received.poll(5, TimeUnit.SECONDS));
        assertEquals("two", received.poll(5, TimeUnit.SECONDS));
        assertEquals("three", received.poll(5, TimeUnit.SECONDS));

        onChannelThread(() -> channel.disconnect("bye", true));
        // The disconnect message reaches the server as a frame before the close.
        assertEquals("bye", received.poll(5, TimeUnit.SECONDS));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // No assertion here: the reconnect below shows this send was not kept.
        onChannelThread(() -> channel.send("late"));
        // Not kept either: a new connection, once authorized, does not send it.
        connect();
        onChannelThread(() -> {
            channel.authorize();
            channel.send("again");
        });
        // The first frame after reconnecting is again, so late was dropped, not queued.
        assertEquals("again", received.poll(5, TimeUnit.SECONDS));
    }
}
