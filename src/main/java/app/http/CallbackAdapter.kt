package app.http

import app.request.RequestData
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import mm.c0_2
import mm.e_2
import mm.f_2
import wj.m_2

internal class CallbackAdapter(
        private val requestData: RequestData,
        private val continuation: m_2<c0_2>,
) : f_2 {

    /**
     * A cancelled continuation is not resumed; otherwise the IOException is converted by
     * requestData.toException.
     */
    override fun onFailure(call: e_2, e: IOException) {
        if (continuation.isCancelled) return
        continuation.resumeWithException(requestData.toException(e))
    }

    override fun onResponse(call: e_2, response: c0_2) {
        // When j() is true the response is dropped and the continuation is left as it is.
        if (call.j()) return
        continuation.resume(response)
    }
}
