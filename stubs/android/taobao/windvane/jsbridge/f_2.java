// Stand-in for WindVane (Taobao hybrid WebView container, not served on Maven), under the shrunk
// name the code imports: f_2 = the callback of one JS-bridge call; g() = answer success.
package android.taobao.windvane.jsbridge;

public class f_2 {
    public volatile boolean succeeded;

    public void g() {
        succeeded = true;
    }
}
