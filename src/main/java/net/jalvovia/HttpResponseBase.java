package net.jalvovia;

import client.ResponseParser;
import concurrent.CoroutineScope;
import protocol.ClientSettings;
import protocol.GenerationOutputValidator;
import protocol.MusicModeMapper;
import app.time.GMTDate;

public abstract class HttpResponseBase implements GenerationOutputValidator, CoroutineScope {

  @Override
  public String toString() {
    // Yields text like HttpResponse[url, status]; it fails if requestOf cannot supply a request
    // for this response.
    return "HttpResponse[" + HttpResponses.requestOf(this).getUrl() + ", " + getStatus() + "]";
  }

  public abstract MusicModeMapper getVersion();

  public abstract GMTDate getRequestData();

  public abstract ResponseParser getAttributes();

  public abstract ClientSettings getStatus();

  public abstract io.ktor.utils.io.f_2 getContent();

  public abstract GMTDate getRequest();
}
