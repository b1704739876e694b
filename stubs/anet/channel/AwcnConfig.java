// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): standby-session
// settings (fixed defaults). Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

public final class AwcnConfig {
    private AwcnConfig() {
    }

    public static int getStandbyMaxRetryPerHour() {
        return 3;
    }

    public static int getStandbySwitchIntervalForCon() {
        return 60;
    }

    public static int getStandbyReceivePacketTimeout() {
        return 10;
    }

    public static int getStandbyTimeoutCheck() {
        return 10;
    }
}
