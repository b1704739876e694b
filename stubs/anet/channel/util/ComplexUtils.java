// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): picks connection
// targets for a standby session. Only the members the repo's copies of networksdk internals
// (anet/*, talravan/ProbeReporter) use.
package anet.channel.util;

import java.util.ArrayList;
import java.util.List;

import anet.channel.Session;
import anet.channel.entity.ConnInfo;

public final class ComplexUtils {
    private ComplexUtils() {
    }

    /** Up to max targets, those on another ip than the session's first. */
    public static List<ConnInfo> getComplexIpList(Session session, List<ConnInfo> connInfos, int max) {
        List<ConnInfo> other = new ArrayList<>();
        List<ConnInfo> same = new ArrayList<>();
        String ip = session == null ? null : session.getIp();
        if (connInfos != null) {
            for (ConnInfo info : connInfos) {
                (ip != null && ip.equals(info.getIp()) ? same : other).add(info);
            }
        }
        other.addAll(same);
        return new ArrayList<>(other.subList(0, Math.min(max, other.size())));
    }
}
