// Stand-in for the WebSocket library the code was built on: the socket. a(url, handler) connects,
// a(text) sends a text message, d() closes.
package a.a.a.a.b;

import a.a.a.a.b_2;

public interface a_2 {

    void a(String url, b_2 handler) throws a.a.a.a.a.a_2;

    void a(String message);

    void d();
}
