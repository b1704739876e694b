// Stand-in for Orange remote config (Alibaba, not served on Maven): the network-connection class
// setting the app assigns before init (kept; the in-process stand-in makes no connection).
package com.taobao.orange;

public final class GlobalOrange {
    public static volatile Class<?> netConnection;

    private GlobalOrange() {
    }
}
