/*
 * isReady reports readiness; startShare sends a SocialShareRequest, reports to a
 * ShareResultListener and returns a Result2 of Unit.
 */
package app.share;

import app.share.api.ShareResultListener;
import app.share.api.SocialShareRequest;
import app.share.result.Result2;

public interface ShareSender {
    boolean isReady();

    Result2<kotlin.Unit> startShare(SocialShareRequest socialShareRequest, ShareResultListener shareResultListener);
}
