/*
 * Turns a pending share request plus an outcome into a terminal result.
 */
package app.share.api;

public abstract class ShareResultFactory {
    public static final SocialShareTerminalResult createResult(PendingSocialShareRequest pendingSocialShareRequest, ShareStatus shareStatus, ShareErrorCode shareErrorCode) {
        return buildResult(pendingSocialShareRequest,shareStatus,shareErrorCode);
    }

    /**
     * Copies the request's id, channel and phase into the result; status and error code come from
     * the caller, so a null request throws NullPointerException.
     */
    private static final SocialShareTerminalResult buildResult(PendingSocialShareRequest pendingSocialShareRequest, ShareStatus shareStatus, ShareErrorCode shareErrorCode) {
        SocialShareTerminalResult socialShareTerminalResult =  new SocialShareTerminalResult(pendingSocialShareRequest.getRequestId(),pendingSocialShareRequest.getChannel(),shareStatus,shareErrorCode,pendingSocialShareRequest.getPhase());
        return socialShareTerminalResult;
    }
}
