// Stand-in for Honor push (com.hihonor push SDK, not served on Maven), under the shrunk name the
// code imports: ae.b_2 = the push client; a() = the instance, b(callback) = request the push token.
// The token is made on the device (random, kept for the process); no Honor push service or server
// here. The callback only hears of failures, and there is none to report.
package ae;

import java.util.UUID;

public final class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private volatile String token;

    private b_2() {
    }

    public static b_2 a() {
        return INSTANCE;
    }

    public synchronized void b(a_2 callback) {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
    }
}
