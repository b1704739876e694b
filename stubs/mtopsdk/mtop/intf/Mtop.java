// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven): named client
// instances. instance() creates or returns one, k() (shrunk getter) looks one up, x() (shrunk)
// switches its environment. The gateway itself is not rebuilt (see MtopBuilder.syncRequest).
package mtopsdk.mtop.intf;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.mtop.domain.EnvModeEnum;

public class Mtop {
    private static final Map<String, Mtop> INSTANCES = new ConcurrentHashMap<>();

    private final String instanceId;
    private final Context context;
    private final String ttid;
    private volatile EnvModeEnum envMode = EnvModeEnum.ONLINE;

    private Mtop(String instanceId, Context context, String ttid) {
        this.instanceId = instanceId;
        this.context = context;
        this.ttid = ttid;
    }

    public static Mtop instance(String instanceId, Context context, String ttid) {
        Mtop mtop = INSTANCES.get(instanceId);
        if (mtop == null) {
            Mtop created = new Mtop(instanceId, context, ttid);
            mtop = INSTANCES.putIfAbsent(instanceId, created);
            if (mtop == null) {
                mtop = created;
            }
        }
        return mtop;
    }

    public static Mtop k(String instanceId) {
        return instanceId == null ? null : INSTANCES.get(instanceId);
    }

    public Mtop x(EnvModeEnum envMode) {
        this.envMode = envMode;
        return this;
    }
}
