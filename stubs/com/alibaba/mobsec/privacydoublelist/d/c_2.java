// Stand-in for mobsec PrivacyDoubleList (Alibaba privacy-compliance SDK, not served on Maven),
// under the shrunk name the code imports: d.c_2 = the report sink; a(message) receives one report.
package com.alibaba.mobsec.privacydoublelist.d;

public abstract class c_2 {
    public abstract void a(String message);
}
