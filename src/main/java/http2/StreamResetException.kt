package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/** Thrown when reading or writing a stream that was reset by the peer. */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
