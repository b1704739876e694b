// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): a
// listener of streamed data and of the finish.
package listener;

public interface StreamListener extends MtopListener {
    void onReceiveData(FinishEvent event, Object context);

    void onFinished(FinishEvent event, Object context);
}
