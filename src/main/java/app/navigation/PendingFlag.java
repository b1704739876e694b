/*
 * Process-wide one-shot flag kept in a static boolean and set by markPending. consumePending
 * returns the flag and resets it, so only the first consume after a mark sees true and a second
 * consume returns false.
 */
package app.navigation;

public final class PendingFlag {
    public static final PendingFlag INSTANCE = new PendingFlag();
    private static boolean pending;
    public static final int $stable = 8;

    private PendingFlag() {
    }

    // Returns the pending state and clears it.
    public final boolean consumePending() {
        boolean current = pending;
        pending = false;
        return current;
    }

    public final void markPending() {
        pending = true;
    }
}
