package app.share;

import app.share.api.SharePlatform;
import app.share.result.ShareResult;

public interface QqShareRouter {
    /**
     * canHandle takes the platform, but route takes no platform argument.
     */
    boolean canHandle(SharePlatform target);

    ShareResult route(QqSharePayload payload, ShareProgressListener progressListener);
}
