// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): turns
// a response's data into the caller's response type (no mapping library here: the response stays as
// it is).
package trace;

import mtopsdk.mtop.domain.MtopResponse;

public final class ResponseDecorator {
    private ResponseDecorator() {
    }

    public static void decorate(MtopResponse response, Class<?> responseType) {
    }
}
