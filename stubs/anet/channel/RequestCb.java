// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the callbacks of one
// request. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

import java.util.List;
import java.util.Map;

import anet.channel.bytes.ByteArray;
import anet.channel.statist.RequestStatistic;

public interface RequestCb {
    void onDataReceive(ByteArray data, boolean isLast);

    void onFinish(int code, String msg, RequestStatistic stat);

    void onResponseCode(int code, Map<String, List<String>> headers);
}
