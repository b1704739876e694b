// Stand-in for mobsec PrivacyDoubleList (Alibaba privacy-compliance SDK, not served on Maven):
// holds the app's report sink; report() hands a message to it.
package com.alibaba.mobsec.privacydoublelist.report;

import com.alibaba.mobsec.privacydoublelist.d.c_2;

public final class PrivacyDoubleListReporter {
    private static final PrivacyDoubleListReporter INSTANCE = new PrivacyDoubleListReporter();
    private volatile c_2 reporter;

    private PrivacyDoubleListReporter() {
    }

    public static PrivacyDoubleListReporter getInstance() {
        return INSTANCE;
    }

    public void setReporter(c_2 reporter) {
        this.reporter = reporter;
    }

    public void report(String message) {
        c_2 current = reporter;
        if (current != null) {
            current.a(message);
        }
    }
}
