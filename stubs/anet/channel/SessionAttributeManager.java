// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): per-host session
// settings and public keys. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionAttributeManager {
    private final Map<String, SessionInfo> infos = new ConcurrentHashMap<>();

    public SessionInfo getSessionInfo(String host) {
        if (host == null) {
            return null;
        }
        SessionInfo info = infos.get(host);
        if (info == null) {
            info = new SessionInfo(host);
            infos.put(host, info);
        }
        return info;
    }

    public int getPublicKey(String host) {
        return -1;
    }
}
