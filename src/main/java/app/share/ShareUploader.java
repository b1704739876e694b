package app.share;

import community.WechatMusicShareSignInput;

import kotlin.coroutines.Continuation;

public interface ShareUploader {
    /**
     * Suspend function seen from Java: returns the result or a suspension marker.
     */
    Object upload(WechatMusicShareSignInput wechatMusicShareSignInput, Continuation continuation);
}
