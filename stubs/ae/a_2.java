// Stand-in for Honor push (com.hihonor push SDK, not served on Maven), under the shrunk name the
// code imports: ae.a_2 = the push-token callback; a(code, message) reports a failure.
package ae;

public interface a_2 {
    void a(int code, String message);
}
