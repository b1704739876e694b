// Stand-in for UT analytics (Alibaba User Track, not served on Maven): upload hosts and the
// real-time debug switch, kept as given (the in-process stand-in uploads nothing).
package com.ut.mini.internal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class UTTeamWork {
    private static final UTTeamWork INSTANCE = new UTTeamWork();

    public volatile String tnetHost;
    public volatile int tnetPort;
    public volatile String httpsHost;
    public volatile Map<String, String> realTimeDebug;

    private UTTeamWork() {
    }

    public static UTTeamWork getInstance() {
        return INSTANCE;
    }

    public void setHostPort4Tnet(Context context, String host, int port) {
        tnetHost = host;
        tnetPort = port;
    }

    public void setHost4Https(Context context, String host) {
        httpsHost = host;
    }

    public void turnOnRealTimeDebug(Map<String, String> params) {
        realTimeDebug = params == null ? null : new HashMap<>(params);
    }
}
