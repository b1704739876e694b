// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// state of one call as the listeners see it.
package request;

import listener.ApiConfig;

public class RequestContext {
    public final ApiConfig apiConfig = new ApiConfig();
    public Class<?> responseType;
    public long startTime;
    public long responseTime;
    public long receiveDataTime;
    public long processEndTime;
    private final String apiKey;
    private volatile boolean cancelled;

    public RequestContext(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
