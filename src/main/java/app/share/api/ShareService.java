/*
 * Reports platform support and starts a share task, taking a listener for its result.
 */
package app.share.api;

import app.share.result.Result2;

public interface ShareService {
    boolean isSupported(SharePlatform sharePlatform);

    Result2<kotlin.Unit> createTask(SocialShareRequest socialShareRequest, ShareResultListener shareResultListener);
}
