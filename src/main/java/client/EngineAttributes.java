/*
 * Holds one shared attribute key named "EngineCapabilities", exposed through a getter, plus a
 * fixed capability set built once at class load.
 */
package client;

import java.util.Set;

import kotlin.collections.SetsKt;

import io.ktor.client.plugins.HttpTimeoutCapability;
import io.ktor.util.AttributeKey;

public abstract class EngineAttributes {
    private static final AttributeKey engineCapabilitiesKey = new AttributeKey("EngineCapabilities");
    /**
     * Read-only set holding just HttpTimeoutCapability.INSTANCE.
     */
    private static final Set capabilities = SetsKt.setOf(HttpTimeoutCapability.INSTANCE);

    public static final AttributeKey getEngineCapabilitiesKey() {
        return engineCapabilitiesKey;
    }
}
