// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the statistics of
// one request. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.statist;

public class RequestStatistic {
    public String host;
    public String ip;
    public String falcoId = "";
    public long serverRT;
    public long firstDataTime;
    public long sendEnd;
    public long rspStart;
    public long rspEnd;
    public int policyRace;
    public int sessionSwitchCount;
    public int isRatingAPI;
    public int isPrimarySession;
    public int isSecondSessionMajor;
    public double policyScore;
    public long okhttpTcpTime;
    public long okhttpSlsTime;
    public long okhttpDNSTime;
    public long okhttpConnRetryTime;
    public int okhttpConnFailCnt;
    public long okhttpRequestHeaderTime;
    public long okhttpRequestBodyTime;
    public long okhttpFirstByteTime;
    public long okhttpAllByteTime;
}
