// Stand-in for the WebSocket library the code was built on: its socket, here a thin layer over the
// Java-WebSocket client.
package a.a.a.a;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class a_2 implements a.a.a.a.b.a_2 {

    private WebSocketClient client;

    @Override
    public void a(String url, final b_2 handler) throws a.a.a.a.a.a_2 {
        try {
            client = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    handler.c();
                }

                @Override
                public void onMessage(String message) {
                    handler.d(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    handler.a(code, reason);
                }

                @Override
                public void onError(Exception ex) {
                    // The client closes the connection after an error, and onClose reports it.
                }
            };
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new a.a.a.a.a.a_2(e.getMessage());
        }
        client.connect();
    }

    @Override
    public void a(String message) {
        if (client != null && client.isOpen()) {
            client.send(message);
        }
    }

    @Override
    public void d() {
        if (client != null) {
            client.close();
        }
    }
}
