// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven): a gateway answer
// under the shrunk member names the code calls: b() = body bytes, m() = return code, A() = read the
// code from the body's "ret" ["CODE::message"], t() = the call succeeded, p() = the body's "data"
// object, h() = the timing trace.
package mtopsdk.mtop.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import trace.ResponseTrace;

public class MtopResponse {
    private final String api;
    private final String version;
    private String retCode;
    private String retMsg;
    private byte[] bytedata;
    private ResponseTrace trace;

    public MtopResponse(String api, String version, String retCode, String retMsg) {
        this.api = api;
        this.version = version;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    public byte[] b() {
        return bytedata;
    }

    public String m() {
        return retCode;
    }

    public void A() {
        JSONObject body = body();
        JSONArray ret = body == null ? null : body.optJSONArray("ret");
        if (ret == null || ret.length() == 0) {
            return;
        }
        String first = ret.optString(0, "");
        int split = first.indexOf("::");
        retCode = split < 0 ? first : first.substring(0, split);
        retMsg = split < 0 ? "" : first.substring(split + 2);
    }

    public boolean t() {
        return "SUCCESS".equals(retCode);
    }

    public JSONObject p() {
        JSONObject body = body();
        return body == null ? null : body.optJSONObject("data");
    }

    /** The call's timing trace (none: this stand-in sends no call). */
    public ResponseTrace h() {
        return trace;
    }

    private JSONObject body() {
        if (bytedata == null) {
            return null;
        }
        try {
            return new JSONObject(new String(bytedata, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
