/*
 * Same shape as ShareDispatch, but it sends a WeChatSharePayload and reports through a
 * ShareEventListener.
 */
package app.share;

import app.share.result.Result2;

public interface ShareDispatcher {
    boolean isReady();

    Result2<kotlin.Unit> share(WeChatSharePayload weChatSharePayload, ShareEventListener shareEventListener);
}
