package app.links

import android.app.Application
import android.net.Uri

object LinkHandler {
    fun initialize(application: Application) {
    }

    /**
     * Always returns false, so no URI is ever claimed here.
     */
    fun shouldHandle(uri: Uri): Boolean = false

    /** Hands [uri] to the link SDK; true when it claimed the link. */
    fun handle(uri: Uri): Boolean = shouldHandle(uri)
}
