// Stand-in for the WebSocket library the code was built on: its connection handler, keeping the
// library's obfuscated names. The socket calls c() on open, a(code, reason) on close and d(text) for
// each text message.
package a.a.a.a;

public abstract class b_2 {

    public abstract void c();

    public abstract void a(int code, String reason);

    public abstract void d(String message);
}
