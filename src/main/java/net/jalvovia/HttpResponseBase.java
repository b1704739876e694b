/*
 * Abstract HTTP response that is also a message and a coroutine scope. Subclasses supply the
 * version, status, body channel, attributes and timestamps, and toString joins the request URL,
 * found through HttpResponses.requestOf, with the status.
 */
package net.jalvovia;

import io.ktor.http.HttpMessage;
import io.ktor.http.HttpProtocolVersion;
import io.ktor.http.HttpStatusCode;
import io.ktor.util.Attributes;
import io.ktor.utils.io.ByteReadChannel;
import kotlinx.coroutines.CoroutineScope;
import app.time.GMTDate;

public abstract class HttpResponseBase implements HttpMessage, CoroutineScope {

  @Override
  public String toString() {
    return "HttpResponse[" + HttpResponses.requestOf(this).getUrl() + ", " + getStatus() + "]";
  }

  public abstract HttpProtocolVersion getVersion();

  public abstract GMTDate getRequestData();

  public abstract Attributes getAttributes();

  public abstract HttpStatusCode getStatus();

  public abstract ByteReadChannel getContent();

  public abstract GMTDate getRequest();
}
