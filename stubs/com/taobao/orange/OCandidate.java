// Stand-in for Orange remote config (Alibaba, not served on Maven): a condition value (key, value,
// comparison) the app declares for config targeting. Kept by OrangeConfig.
package com.taobao.orange;

import com.taobao.orange.candidate.StringCompare;

public final class OCandidate {
    public final String key;
    public final String value;
    public final StringCompare compare;

    public OCandidate(String key, String value, StringCompare compare) {
        this.key = key;
        this.value = value;
        this.compare = compare;
    }
}
