/*
 * Fixed configuration: enabled is always true and region is always Market.MAINLAND, since both
 * fields are final.
 */
package app.splash;

import app.deeplink.Market;

public final class RegionConfig {
    private final boolean enabled;
    private final Market region = Market.MAINLAND;

    public RegionConfig() {
        this.enabled = true;
    }

    public final Market getRegion() {
        return this.region;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
