package app.share;

import app.share.result.ShareResult;

/**
 * Takes a Weibo payload; its callback has no dismiss event.
 */
public interface ShareDispatch {
    boolean isReady();

    ShareResult share(WeiboSharePayload weiboSharePayload, ShareCallback shareCallback);
}
