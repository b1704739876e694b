// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): a session event
// listener. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.entity;

import anet.channel.Session;

public interface EventCb {
    void onEvent(Session session, int eventType, Event event);
}
