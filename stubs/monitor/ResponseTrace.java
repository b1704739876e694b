// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// statistics of a call the filters fill in.
package monitor;

import java.util.HashMap;
import java.util.Map;

public class ResponseTrace {
    public String statValue;
    public Map<String, String> statExtra = new HashMap<>();
    public String requestKey;
    public String launchInfo;

    public String getLaunchInfo() {
        return launchInfo;
    }
}
