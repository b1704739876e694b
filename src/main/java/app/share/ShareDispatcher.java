package app.share;

import app.share.result.ShareResult;

public interface ShareDispatcher {
    boolean isReady();

    /**
     * Its listener, unlike ShareDispatch's callback, also receives onDismiss.
     */
    ShareResult share(WeChatSharePayload weChatSharePayload, ShareEventListener shareEventListener);
}
