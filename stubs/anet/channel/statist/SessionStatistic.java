// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the statistics of
// one session (connection). Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.statist;

public class SessionStatistic {
    public String ip;
    public String conntype;
    public long createTime = System.currentTimeMillis();
    public boolean isCommitted;
    public boolean isReported;
    public boolean isStandby;
    public String policyRaceTag;
    public String xqcConnEnv;
}
