package connection;

import an.Sink;
import an.Source;

import mm.HttpRequest;
import mm.HttpResponse;
import rm.Connection;

/**
 * Carries one HTTP request and its response over a Connection; cancel() aborts it.
 */
public interface Exchange {
    void cancel();

    void connect();

    long contentLength(HttpResponse httpResponse);

    void finishRequest();

    Connection getConnection();

    Sink openRequestBody(HttpRequest httpRequest, long length);

    Source openResponseBody(HttpResponse httpResponse);

    HttpResponse.Builder readResponseHeaders(boolean expectContinue);

    void writeRequestHeaders(HttpRequest httpRequest);
}
