/*
 * Turns a WechatMusicShareSignInput into a WechatMusicShareSignature; the Continuation parameter
 * makes it a Kotlin suspend function.
 */
package app.share;

import community.WechatMusicShareSignInput;
import community.WechatMusicShareSignature;

import kotlin.coroutines.Continuation;

public interface ShareUploader {
    Object upload(WechatMusicShareSignInput wechatMusicShareSignInput, Continuation<? super WechatMusicShareSignature> continuation);
}
