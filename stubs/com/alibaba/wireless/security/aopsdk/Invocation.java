// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): one
// intercepted call - the API's signature and its arguments.
package com.alibaba.wireless.security.aopsdk;

public class Invocation {
    public final String signature;
    public final Object[] args;

    public Invocation(String signature, Object... args) {
        this.signature = signature;
        this.args = args == null ? new Object[0] : args;
    }
}
