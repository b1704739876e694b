// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// receiver a dispatched result is handed to; it keeps the last data and the finished response.
package context;

import listener.MtopListener;
import mtopsdk.mtop.domain.MtopResponse;

public class RequestContext {
    public final MtopListener listener;
    public volatile MtopResponse receivedData;
    public volatile MtopResponse finishedResponse;

    public RequestContext(MtopListener listener) {
        this.listener = listener;
    }

    public void handleReceivedData(MtopResponse response, Object extra) {
        receivedData = response;
    }

    public void handleFinished(MtopResponse response, Object extra) {
        finishedResponse = response;
    }
}
