// Stand-in for the AES autolog SDK's network statistics (com.alibaba.aes.NetworkStat; the SDK is
// not served on Maven): an mtop call's statistics as the parameter map AES sends.
package com.alibaba.aes;

import java.util.HashMap;
import java.util.Map;

public final class NetworkStat {
    private NetworkStat() {
    }

    public static class MtopStat {
        private final Map<String, String> params = new HashMap<String, String>();

        public Map<String, String> getParams() {
            return params;
        }
    }
}
