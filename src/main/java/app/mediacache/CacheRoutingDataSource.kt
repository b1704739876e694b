/*
 * Picks one of two upstream sources on each open, using the DataSpec key, then sends reads,
 * headers, URI and close to whichever source was opened. The chosen source is kept between open
 * and close, so calls must come in the order open, read, close.
 */
package app.mediacache

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Routes `:live` keys to the growing-stream source and all other keys to the
 * standard source.
 */
internal class CacheRoutingDataSource(
    private val standard: DataSource,
    private val growingStream: DataSource,
) : DataSource {

    private var activeSource: DataSource? = null

    /**
     * Both sources get the listener, because which one will serve a later open is not known yet.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        standard.addTransferListener(transferListener)
        growingStream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val source = if (CacheKeys.isLiveKey(dataSpec.key)) {
            growingStream
        } else {
            standard
        }
        // Stored before opening, so a close after a failed open still reaches the chosen source.
        activeSource = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        checkNotNull(activeSource) { "DataSource.read called before open" }.read(buffer, offset, length)

    override fun getResponseHeaders(): Map<String, List<String>> =
        activeSource?.getResponseHeaders().orEmpty()

    override fun getUri(): Uri? = activeSource?.getUri()

    /**
     * The field is cleared before closing, so a throwing close still leaves the router unopened.
     */
    override fun close() {
        val source = activeSource
        activeSource = null
        source?.close()
    }

    class Factory(
        private val standard: DataSource.Factory,
        private val growingStream: DataSource.Factory,
    ) : DataSource.Factory {
        /**
         * Each routed source gets its own new pair of upstream sources.
         */
        override fun createDataSource(): DataSource =
            CacheRoutingDataSource(
                standard = standard.createDataSource(),
                growingStream = growingStream.createDataSource(),
            )
    }
}
