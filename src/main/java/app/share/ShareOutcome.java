/*
 * Result of opening a share session; isSuccessful tells whether it worked.
 */
package app.share;

public interface ShareOutcome {
    boolean isSuccessful();
}
