// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.os.Build's fields: each getter records the read (Intercept) and then
// reads the real field.
package com.alibaba.wireless.security.aopsdk.replace.android.os;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class Build {
    private Build() {
    }

    public static String getMANUFACTURER() {
        Intercept.record("android.os.Build.MANUFACTURER");
        return android.os.Build.MANUFACTURER;
    }

    public static String getBRAND() {
        Intercept.record("android.os.Build.BRAND");
        return android.os.Build.BRAND;
    }

    public static String getPRODUCT() {
        Intercept.record("android.os.Build.PRODUCT");
        return android.os.Build.PRODUCT;
    }

    public static String getMODEL() {
        Intercept.record("android.os.Build.MODEL");
        return android.os.Build.MODEL;
    }

    @SuppressWarnings("deprecation")
    public static String getCPU_ABI() {
        Intercept.record("android.os.Build.CPU_ABI");
        return android.os.Build.CPU_ABI;
    }

    public static final class VERSION {
        private VERSION() {
        }

        public static String getRELEASE() {
            Intercept.record("android.os.Build$VERSION.RELEASE");
            return android.os.Build.VERSION.RELEASE;
        }
    }
}
