// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// timing trace of one call.
package trace;

public class ResponseTrace {
    public static class Timing {
        public long networkTime;
        public long waitTime;
        public long processTime;
        public long prepareTime;
        public long decorateTime;
        public long convertTime;
        public long elapsedTime;
        public long totalTime;
        public long traceTime;

        @Override
        public String toString() {
            return "networkTime=" + networkTime + ", waitTime=" + waitTime + ", processTime=" + processTime
                    + ", prepareTime=" + prepareTime + ", decorateTime=" + decorateTime + ", totalTime=" + totalTime
                    + ", traceTime=" + traceTime;
        }
    }

    public final long traceStartTime = System.currentTimeMillis();
    public volatile boolean cancelled;
    private final Timing timing = new Timing();
    private volatile boolean done;
    private volatile long endTime;

    public Timing getTiming() {
        return timing;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public void endTrace() {
        endTime = System.currentTimeMillis();
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
