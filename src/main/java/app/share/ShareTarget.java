/*
 * Reports availability and a version number, and opens a session for a WeChatShareRequest that
 * yields a ShareOutcome.
 */
package app.share;

public interface ShareTarget {
    boolean isAvailable();

    int getVersion();

    ShareOutcome openSession(WeChatShareRequest request);
}
