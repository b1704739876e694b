/*
 * One distinct Object created at class load, meant for identity comparison.
 */
package core;

public abstract class SentinelHolder {

    private static final Object sentinel = new Object();

    public static final Object getSentinel() {
        return sentinel;
    }
}
