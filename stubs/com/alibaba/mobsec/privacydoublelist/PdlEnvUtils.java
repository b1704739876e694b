// Stand-in for mobsec PrivacyDoubleList (Alibaba privacy-compliance SDK, not served on Maven): the
// debug switch (set from InitConfig by PrivacyDoubleList.init).
package com.alibaba.mobsec.privacydoublelist;

public final class PdlEnvUtils {
    public static volatile boolean debug;

    private PdlEnvUtils() {
    }
}
