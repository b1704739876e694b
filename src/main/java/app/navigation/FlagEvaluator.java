/*
 * Stateless singleton whose shouldShow is true when threshold exceeds 1 or pendingFlag is set. For
 * example, (1, false) gives false and (2, false) gives true.
 */
package app.navigation;

public final class FlagEvaluator {
    public static final FlagEvaluator INSTANCE = new FlagEvaluator();

    private FlagEvaluator() {
    }

    public final boolean shouldShow(int threshold, boolean pendingFlag) {
        return threshold > 1 || pendingFlag;
    }
}
