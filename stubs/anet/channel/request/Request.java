// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): one network request
// and its statistics. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.request;

import anet.channel.statist.RequestStatistic;

public class Request {
    public final RequestStatistic rs = new RequestStatistic();
    private final String httpUrl;

    public Request(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }
}
