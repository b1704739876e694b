/*
 * isReady reports readiness; share sends a WeiboSharePayload, reports to a ShareCallback and
 * returns Result2.
 */
package app.share;

import app.share.result.Result2;

public interface ShareDispatch {
    boolean isReady();

    Result2<kotlin.Unit> share(WeiboSharePayload weiboSharePayload, ShareCallback shareCallback);
}
