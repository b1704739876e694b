// Stand-in for WindVane (Taobao hybrid WebView container, not served on Maven), under the shrunk
// name the code imports: c_2 = the base of a JS-bridge plug-in; execute() handles one call from a
// page, getContext() is the context the plug-in was set up with.
package android.taobao.windvane.jsbridge;

import android.content.Context;

public abstract class c_2 {
    private Context context;

    public void initialize(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract boolean execute(String action, String params, f_2 callback);
}
