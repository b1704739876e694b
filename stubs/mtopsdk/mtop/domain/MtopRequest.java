// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven): one gateway call
// (api name, version, JSON data). j/i are the shrunk setters of the "needs encoding"/"needs
// session" flags.
package mtopsdk.mtop.domain;

public class MtopRequest {
    private String apiName;
    private String version;
    private String data = "{}";
    private boolean needEcode;
    private boolean needSession;

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void j(boolean needEcode) {
        this.needEcode = needEcode;
    }

    public void i(boolean needSession) {
        this.needSession = needSession;
    }

    public String getApiName() {
        return apiName;
    }

    public String getVersion() {
        return version;
    }

    public String getData() {
        return data;
    }
}
