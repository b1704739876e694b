// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven): builds and sends one
// call; l = protocol, j = headers (shrunk setters). The Alibaba gateway (signed by SecurityGuard)
// is not rebuilt here, so syncRequest answers without a body and with return code
// FAIL_SYS_SERVICE_NOT_AVAILABLE.
package mtopsdk.mtop.intf;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import pl.f_2;

public class MtopBuilder {
    private final Mtop mtop;
    private final MtopRequest request;
    private final String ttid;
    private final Map<String, String> headers = new HashMap<>();
    private String customDomain;
    private f_2 protocol = f_2.HTTPSECURE;
    private MethodEnum method = MethodEnum.GET;
    private int connectTimeoutMillis;
    private int socketTimeoutMillis;

    public MtopBuilder(Mtop mtop, MtopRequest request, String ttid) {
        this.mtop = mtop;
        this.request = request;
        this.ttid = ttid;
    }

    public MtopBuilder setCustomDomain(String domain) {
        this.customDomain = domain;
        return this;
    }

    public MtopBuilder l(f_2 protocol) {
        this.protocol = protocol;
        return this;
    }

    public MtopBuilder reqMethod(MethodEnum method) {
        this.method = method;
        return this;
    }

    public MtopBuilder j(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public MtopBuilder setConnectionTimeoutMilliSecond(int millis) {
        this.connectTimeoutMillis = millis;
        return this;
    }

    public MtopBuilder setSocketTimeoutMilliSecond(int millis) {
        this.socketTimeoutMillis = millis;
        return this;
    }

    public MtopResponse syncRequest() {
        return new MtopResponse(request.getApiName(), request.getVersion(),
                "FAIL_SYS_SERVICE_NOT_AVAILABLE", "no mtop gateway in this build");
    }
}
