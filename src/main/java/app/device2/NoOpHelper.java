/*
 * Holds one shared instance whose warmUp method has an empty body and does nothing.
 */
package app.device2;

public final class NoOpHelper {
    static public final NoOpHelper INSTANCE = new NoOpHelper();

    private NoOpHelper() {
    }

    public final void warmUp() {
    }
}
