// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the sessions in use,
// per session request. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionPool {
    private final Map<SessionRequest, List<Session>> sessions = new HashMap<>();

    public synchronized Session getSession(SessionRequest request) {
        List<Session> list = sessions.get(request);
        if (list == null) {
            return null;
        }
        for (Session session : list) {
            if (session.isAvailable()) {
                return session;
            }
        }
        return null;
    }

    public synchronized boolean containsValue(SessionRequest request, Session session) {
        List<Session> list = sessions.get(request);
        return list != null && list.contains(session);
    }

    public synchronized void add(SessionRequest request, Session session) {
        List<Session> list = sessions.get(request);
        if (list == null) {
            list = new ArrayList<>();
            sessions.put(request, list);
        }
        if (!list.contains(session)) {
            list.add(session);
        }
    }

    public synchronized void remove(SessionRequest request, Session session) {
        List<Session> list = sessions.get(request);
        if (list != null) {
            list.remove(session);
        }
    }
}
