/*
 * Abstract holder of a proxy, null by default, with maxConnections starting at 4.
 */
package client;

import java.net.Proxy;

public abstract class ProxySettings {

    private Proxy proxy;

    private int maxConnections = 4;

    public final Proxy getProxy() {
        return this.proxy;
    }
}
