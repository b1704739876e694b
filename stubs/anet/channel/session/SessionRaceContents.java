// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): session-race
// settings (fixed defaults; racing off). Only the members the repo's copies of networksdk internals
// (anet/*, talravan/ProbeReporter) use.
package anet.channel.session;

public final class SessionRaceContents {
    private SessionRaceContents() {
    }

    public static boolean isEnableSecondSessionMajor() {
        return false;
    }

    public static double getSortThreshold() {
        return 0.1;
    }

    public static boolean isUrlInRaceWhiteList(Object url) {
        return false;
    }

    public static int getCalcSmoothScoreInterval() {
        return 60;
    }

    public static int getSecondarySessionRadio() {
        return 0;
    }

    public static double getNetMean() {
        return 300;
    }

    public static double getNetP90() {
        return 800;
    }

    public static double getNetP95() {
        return 1200;
    }

    public static double getNetP99() {
        return 2000;
    }

    public static long getTimeDecayWindow() {
        return 600;
    }
}
