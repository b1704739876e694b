// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the statistics of
// one standby-session attempt (kept in memory). Only the members the repo's copies of networksdk
// internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.statist;

public class StandbySessionStat {
    public final String host;
    public String standbyIp;
    public String standbyProtocol;
    public int standbyIpSourceType;
    public int reasonType;
    public String errorIp;
    public String errorProtocol;
    public long standbyCreateTime;
    public int retryCount;
    public int result = -1;
    public long finishTime;

    public StandbySessionStat(String host) {
        this.host = host;
    }

    public void finishStandby(int result) {
        this.result = result;
        this.finishTime = System.currentTimeMillis();
    }
}
