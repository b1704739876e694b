// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*):
// per-call listener settings.
package listener;

import android.os.Handler;

public class ApiConfig {
    public boolean callbackOnCurrentThread;
    public boolean useCallbackListener;
    public Handler handler;

    public boolean hasCustomHandler() {
        return handler != null;
    }
}
