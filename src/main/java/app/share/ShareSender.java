package app.share;

import app.share.api.ShareResultListener;
import app.share.api.SocialShareRequest;
import app.share.result.ShareResult;

public interface ShareSender {
    boolean isReady();

    /**
     * Takes the listener with each call; nothing stores one beforehand.
     */
    ShareResult startShare(SocialShareRequest socialShareRequest, ShareResultListener shareResultListener);
}
