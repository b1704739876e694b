package app.share.api;

import result.ShareTaskResult;

public interface ShareService {
    /**
     * Lets callers check a platform before creating a share task for it.
     */
    boolean isSupported(SharePlatform sharePlatform);

    ShareTaskResult createTask(SocialShareRequest socialShareRequest, ShareResultListener shareResultListener);
}
