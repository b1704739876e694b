// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.content.pm.PackageManager:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.content.pm;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;
import java.util.List;

public final class PackageManager {
    private PackageManager() {
    }

    public static List getInstalledPackages(android.content.pm.PackageManager pm, int flags) {
        Intercept.record("android.content.pm.PackageManager.getInstalledPackages(int)", flags);
        return pm.getInstalledPackages(flags);
    }
}
