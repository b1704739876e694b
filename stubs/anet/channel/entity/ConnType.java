// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): a connection type
// (plain HTTP or long link). Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.entity;

public class ConnType {
    private final String name;
    private final boolean http;

    public ConnType(String name, boolean http) {
        this.name = name;
        this.http = http;
    }

    public boolean isHttpType() {
        return http;
    }

    @Override
    public String toString() {
        return name;
    }
}
