package app.http

import io.ktor.client.request.HttpRequestData
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import kotlinx.coroutines.CancellableContinuation

internal class CallbackAdapter(
        private val requestData: HttpRequestData,
        private val continuation: CancellableContinuation<Response>,
) : Callback {

    /**
     * A cancelled continuation is not resumed; otherwise the IOException is converted by
     * requestData.toException.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isCancelled) return
        continuation.resumeWithException(requestData.toException(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // When isCanceled() is true the response is dropped and the continuation is left as it is.
        if (call.isCanceled()) return
        continuation.resume(response)
    }
}
