/*
 * canHandle tells whether a SharePlatform target is supported. route sends a QqSharePayload,
 * reports through the listener and returns a Result2.
 */
package app.share;

import app.share.api.SharePlatform;
import app.share.result.Result2;

public interface QqShareRouter {
    boolean canHandle(SharePlatform target);

    Result2<kotlin.Unit> route(QqSharePayload payload, ShareProgressListener progressListener);
}
