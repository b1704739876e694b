// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// event that carries a finished call's response.
package listener;

import mtopsdk.mtop.domain.MtopResponse;

public class FinishEvent {
    private final MtopResponse mtopResponse;

    public FinishEvent(MtopResponse mtopResponse) {
        this.mtopResponse = mtopResponse;
    }

    public MtopResponse getMtopResponse() {
        return mtopResponse;
    }
}
