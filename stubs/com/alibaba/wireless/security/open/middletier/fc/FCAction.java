// Stand-in for SecurityGuard (Alibaba wireless security, not served on Maven): flow-control
// decisions - a main action, and sub-actions as bits of a mask.
package com.alibaba.wireless.security.open.middletier.fc;

public final class FCAction {
    private FCAction() {
    }

    public enum FCMainAction {
        RETRY, TIMEOUT, FAIL
    }

    public enum FCSubAction {
        FL(1L), LOGIN(1L << 1), WUA(1L << 2);

        public final long value;

        FCSubAction(long value) {
            this.value = value;
        }
    }
}
