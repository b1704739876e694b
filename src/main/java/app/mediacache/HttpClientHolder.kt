package app.mediacache

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * OkHttp clients for media traffic. Both share one connection pool and dispatcher.
 */
object HttpClientHolder {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A growing stream is still being produced while it is read, so a read may wait longer for the
     * next bytes.
     */
    private val growingStream: OkHttpClient by lazy {
        client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    fun standardClient(): OkHttpClient = client

    fun growingStreamClient(): OkHttpClient = growingStream
}
