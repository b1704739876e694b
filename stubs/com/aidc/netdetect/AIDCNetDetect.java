// Stand-in for AIDC netdetect (network diagnosis SDK, not served on Maven). The probes (MTR trace,
// TCP ping) are not rebuilt: a plain stand-in that takes the requests and runs no probe.
package com.aidc.netdetect;

import com.aidc.netdetect.detect.DetectCallback;

public final class AIDCNetDetect {
    private static final AIDCNetDetect INSTANCE = new AIDCNetDetect();

    private AIDCNetDetect() {
    }

    public static AIDCNetDetect getInstance() {
        return INSTANCE;
    }

    public void startMtrDetect(String host, String falcoId, DetectCallback callback) {
    }

    public void startTcpPingDetect(String host, int port, DetectCallback callback) {
    }
}
