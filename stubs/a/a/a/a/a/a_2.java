// Stand-in for the WebSocket library the code was built on: the exception a connect throws.
package a.a.a.a.a;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
