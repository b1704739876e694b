/*
 * Holds the current Renderer request and suspends to submit a RemoteImageRequest, resuming with a
 * Renderer.
 */
package app.share;

import kotlin.coroutines.Continuation;

public interface ShareRequestHandler {

    Renderer getRequest();

    Object submit(RemoteImageRequest remoteImageRequest, Continuation<? super Renderer> continuation);
}
