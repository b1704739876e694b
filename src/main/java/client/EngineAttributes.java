package client;

import java.util.Set;

import kotlin.collections.SetsKt;

import kj.NamedKey;
import vi.EngineCapability;

public abstract class EngineAttributes {
    /**
     * Fixed attribute key; callers look up engine capabilities by this key.
     */
    private static final NamedKey engineCapabilitiesKey = new NamedKey("EngineCapabilities");
    /**
     * Read-only set holding just EngineCapability.DEFAULT.
     */
    private static final Set capabilities = SetsKt.setOf(EngineCapability.DEFAULT);

    public static final NamedKey getEngineCapabilitiesKey() {
        return engineCapabilitiesKey;
    }
}
