package app.comment.sheet

// Forwards a comment reply's values together with the new content to the callback.
private fun invokeCallback(callback: (Any?, String, Any?) -> Unit, reply: CommentReply, newContent: String): Unit {
    // Argument order is key, new content, then payload, as the callback expects.
    callback(reply.key(), newContent, reply.payload())
    return Unit
}
