// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): marks
// the callback phases on a trace (kept on the trace; nothing is uploaded).
package trace;

public final class TraceReporter {
    private TraceReporter() {
    }

    public static void onCallbackStart(ResponseTrace trace) {
    }

    public static void onCallbackEnd(ResponseTrace trace) {
    }

    public static void onDispatch(ResponseTrace trace) {
    }
}
