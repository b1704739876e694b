/*
 * Singleton exposing one long, copied from BrandColors2.INSTANCE.getGradientStart() when this
 * class initializes.
 */
package app.lyrics;

import app.design.BrandColors2;

public final class TimeBase {
    static public final TimeBase INSTANCE = new TimeBase();
    /**
     * Read once during static initialization, so later changes in BrandColors2 are not seen here.
     */
    static private final long startTime = BrandColors2.INSTANCE.getGradientStart();

    private TimeBase() {
    }

    public final long getStartTime() {
        return startTime;
    }
}
