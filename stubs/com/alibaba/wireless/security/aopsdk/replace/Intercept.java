// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven), working
// in-process: the replacement methods in this package call record() for each privacy-relevant API
// call. While interception is on (PrivacyDoubleList initialised with AOP, ConfigManager not
// force-disabled), each call is kept in memory (getRecorded) and reported through
// PrivacyDoubleListReporter as JSON {"api": signature, "args": [...]}.
package com.alibaba.wireless.security.aopsdk.replace;

import com.alibaba.mobsec.privacydoublelist.PrivacyDoubleList;
import com.alibaba.mobsec.privacydoublelist.report.PrivacyDoubleListReporter;
import com.alibaba.mobsec.privacydoublelist.util.ValueFormatter;
import com.alibaba.wireless.security.aopsdk.Invocation;
import com.alibaba.wireless.security.aopsdk.config.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Intercept {
    private static final int MAX_KEPT = 500;
    private static final List<Invocation> RECORDED = new ArrayList<>();

    private Intercept() {
    }

    public static void record(String signature, Object... args) {
        if (ConfigManager.getInstance().isDisabled() || !PrivacyDoubleList.getInstance().isAopEnabled()) {
            return;
        }
        Invocation invocation = new Invocation(signature, args);
        synchronized (RECORDED) {
            if (RECORDED.size() == MAX_KEPT) {
                RECORDED.remove(0);
            }
            RECORDED.add(invocation);
        }
        try {
            JSONArray formatted = new JSONArray();
            for (Object arg : invocation.args) {
                // only plain values are shown; objects such as managers and resolvers by type
                formatted.put(arg == null || arg instanceof Number || arg instanceof CharSequence
                        ? ValueFormatter.format(arg) : arg.getClass().getName());
            }
            PrivacyDoubleListReporter.getInstance()
                    .report(new JSONObject().put("api", signature).put("args", formatted).toString());
        } catch (Exception ignored) {
            // a report sink's failure never reaches the intercepted call
        }
    }

    /** The calls recorded so far, oldest first (at most the last 500). */
    public static List<Invocation> getRecorded() {
        synchronized (RECORDED) {
            return Collections.unmodifiableList(new ArrayList<>(RECORDED));
        }
    }
}
