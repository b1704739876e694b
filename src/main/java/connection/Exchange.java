/*
 * Declares the steps of one HTTP exchange over an OkHttp RealConnection: connecting, writing
 * request headers and body, finishing the request, reading response headers and body, and
 * cancelling.
 */
package connection;

import okio.Sink;
import okio.Source;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

public interface Exchange {
    void cancel();

    void connect();

    long contentLength(Response httpResponse);

    void finishRequest();

    RealConnection getConnection();

    Sink openRequestBody(Request httpRequest, long length);

    Source openResponseBody(Response httpResponse);

    Response.Builder readResponseHeaders(boolean expectContinue);

    void writeRequestHeaders(Request httpRequest);
}
